/*
 * Keeps an RSA key pair in the Android key store under the given alias and uses it to encrypt and
 * decrypt byte arrays with PKCS#1 padding. The constructor loads the store and generates a pair
 * only when the alias is absent, so building several wrappers with the same alias reuses one pair.
 * encrypt takes the public key from the entry's certificate and decrypt uses the private key. Both
 * log any exception and return an empty array, which also happens when construction failed and
 * keyStore_ stayed null.
 */
package com.bosch.app_toolkit.utils;

import android.content.Context;
import android.security.KeyPairGeneratorSpec;
import android.util.Log;
import android.widget.Toast;

import com.bosch.foundation.ApplicationContext;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.interfaces.RSAPublicKey;
import java.util.ArrayList;
import java.util.Calendar;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.security.auth.x500.X500Principal;

public class KeyChainWrapper {

    public KeyChainWrapper(long ptr, String alias) {
        ctx_ = ApplicationContext.getContext();
        ptr_ = ptr; // native pointer of the C++ counterpart
        alias_ = alias; // used for identifying the keys in the key-chain

        try {
            // create a keystore as container for our key (pair)
            keyStore_ = java.security.KeyStore.getInstance("AndroidKeyStore");
            // The Android key store takes no input stream, but it must be loaded before
            // containsAlias or getEntry, which would otherwise throw.
            keyStore_.load(null);

                // Generate the RSA key pairs - just in case we don't have a key yet
            if (!keyStore_.containsAlias(alias_)) {
                // Create new key
                Calendar start = Calendar.getInstance();
                Calendar end = Calendar.getInstance();
                // The certificate is valid from the moment of creation until fifty years later.
                end.add(Calendar.YEAR, 50);
                KeyPairGeneratorSpec spec = new KeyPairGeneratorSpec.Builder(ctx_)
                        .setAlias(alias_)
                        .setSubject(new X500Principal("CN=Example App, O=Example Organization"))
                        .setSerialNumber(BigInteger.ONE)
                        .setStartDate(start.getTime())
                        .setEndDate(end.getTime())
                        .build();
                // Because the generator uses the AndroidKeyStore provider, the new pair is stored
                // under the alias directly. The returned pair is therefore discarded, and later
                // reads go through getEntry.
                KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA", "AndroidKeyStore");
                kpg.initialize(spec);
                kpg.generateKeyPair();
            }
        }
        catch (Exception e) {
            // Construction failures are shown to the user as a long toast and logged, and the
            // object is still created.
            Toast.makeText(ctx_, "Exception " + e.getMessage() + " occured", Toast.LENGTH_LONG).show();
            Log.e(TAG, Log.getStackTraceString(e));
        }
    }

    public byte[] encrypt(byte[] data) {
        byte[] encrypted = {};
        try {
            KeyStore.Entry entry = keyStore_.getEntry(alias_, null);
            // If the alias holds an entry that is not a private-key entry, this cast throws, and
            // the catch below returns the empty array.
            KeyStore.PrivateKeyEntry privateKeyEntry = (KeyStore.PrivateKeyEntry) entry;
            RSAPublicKey publicKey = (RSAPublicKey) privateKeyEntry.getCertificate().getPublicKey();

            Cipher input = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            input.init(Cipher.ENCRYPT_MODE, publicKey);
            ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
            CipherOutputStream cipherOutputStream = new CipherOutputStream(outputStream, input);
            cipherOutputStream.write(data);
            cipherOutputStream.close(); // ensures flush() is called on the CipherOutputStream, writing the encrypted result into the byteArrayOutputStream
            encrypted = outputStream.toByteArray();
            outputStream.close();
        }
        catch(Exception e) {
            Log.e(TAG, Log.getStackTraceString(e));
        }
        return encrypted;
    }

    public byte[] decrypt(byte[] data) {
        byte[] decrypted = {};
        try {
            KeyStore.Entry entry  = keyStore_.getEntry(alias_, null);
            KeyStore.PrivateKeyEntry privateKeyEntry = (KeyStore.PrivateKeyEntry) entry;

            Cipher output = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            output.init(Cipher.DECRYPT_MODE, privateKeyEntry.getPrivateKey());
            CipherInputStream cipherInputStream = new CipherInputStream(new ByteArrayInputStream(data), output);
            ArrayList<Byte> values = new ArrayList<>();
            int nextByte;
            // Each decrypted byte is read one at a time until the stream reports end with -1, and
            // boxed into the list because the output length is not known in advance.
            while ((nextByte = cipherInputStream.read()) != -1)
                values.add((byte)nextByte);
            // The boxed bytes are then copied into a primitive array of exactly the decrypted
            // length.
            decrypted = new byte[values.size()];
            for(int i = 0; i < decrypted.length; i++) {
                decrypted[i] = values.get(i);
            }
            cipherInputStream.close();
        }
        catch(Exception e) {
            Log.e(TAG, Log.getStackTraceString(e));
        }

        return decrypted;
    }


    private String alias_;
    private KeyStore keyStore_;
    /**
     * Used to build the key-generation spec and to show the error toast.
     */
    Context ctx_;
    long ptr_;
    private static String TAG = "KeyChain";
};
