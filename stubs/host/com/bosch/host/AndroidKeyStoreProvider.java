// Stand-in for the device's Android keystore, which this machine doesn't have: a security
// provider named AndroidKeyStore whose RSA key pair generator makes real pairs with the JDK and
// keeps each as an entry under the alias of its KeyPairGeneratorSpec, with a certificate that
// carries the public key. The host installs it at start, as a device's runtime does.
package com.bosch.host;

import android.security.KeyPairGeneratorSpec;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyPairGeneratorSpi;
import java.security.KeyStore;
import java.security.KeyStoreSpi;
import java.security.Provider;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Security;
import java.security.SignatureException;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class AndroidKeyStoreProvider extends Provider {

    public static final String NAME = "AndroidKeyStore";

    private static final Map<String, KeyStore.PrivateKeyEntry> entries_ = new ConcurrentHashMap<>();

    /**
     * Installs the provider once for this class loader.
     */
    public static synchronized void install() {
        Provider installed = Security.getProvider(NAME);
        if (installed != null && installed.getClass() == AndroidKeyStoreProvider.class) {
            return;
        }
        if (installed != null) {
            Security.removeProvider(NAME);
        }
        Security.addProvider(new AndroidKeyStoreProvider());
    }

    private AndroidKeyStoreProvider() {
        super(NAME, "1.0", "stand-in for the device's Android keystore");
        putService(new Service(this, "KeyStore", NAME, Store.class.getName(), null, null) {
            @Override
            public Object newInstance(Object constructorParameter) {
                return new Store();
            }
        });
        putService(new Service(this, "KeyPairGenerator", "RSA", Generator.class.getName(), null, null) {
            @Override
            public Object newInstance(Object constructorParameter) {
                return new Generator();
            }
        });
    }

    /**
     * The keystore's view of the entries: read and delete only, as the app uses it.
     */
    static final class Store extends KeyStoreSpi {
        @Override
        public KeyStore.Entry engineGetEntry(String alias, KeyStore.ProtectionParameter protection) {
            return entries_.get(alias);
        }

        @Override
        public Key engineGetKey(String alias, char[] password) {
            KeyStore.PrivateKeyEntry entry = entries_.get(alias);
            return entry == null ? null : entry.getPrivateKey();
        }

        @Override
        public Certificate[] engineGetCertificateChain(String alias) {
            KeyStore.PrivateKeyEntry entry = entries_.get(alias);
            return entry == null ? null : entry.getCertificateChain();
        }

        @Override
        public Certificate engineGetCertificate(String alias) {
            KeyStore.PrivateKeyEntry entry = entries_.get(alias);
            return entry == null ? null : entry.getCertificate();
        }

        @Override
        public Date engineGetCreationDate(String alias) {
            // This gives null, unlike Android's keystore, which returns the date the entry was
            // made.
            return null;
        }

        @Override
        public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) {
            // This throws, whereas Android's keystore accepts imported keys through setEntry and
            // setKeyEntry.
            throw new UnsupportedOperationException("keys are made by the KeyPairGenerator");
        }

        @Override
        public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) {
            throw new UnsupportedOperationException("keys are made by the KeyPairGenerator");
        }

        @Override
        public void engineSetCertificateEntry(String alias, Certificate cert) {
            throw new UnsupportedOperationException("keys are made by the KeyPairGenerator");
        }

        @Override
        public void engineDeleteEntry(String alias) {
            entries_.remove(alias);
        }

        @Override
        public Enumeration<String> engineAliases() {
            return Collections.enumeration(entries_.keySet());
        }

        @Override
        public boolean engineContainsAlias(String alias) {
            return entries_.containsKey(alias);
        }

        @Override
        public int engineSize() {
            return entries_.size();
        }

        @Override
        public boolean engineIsKeyEntry(String alias) {
            return entries_.containsKey(alias);
        }

        @Override
        public boolean engineIsCertificateEntry(String alias) {
            // This always answers false here; on Android, entries made with setCertificateEntry
            // answer true.
            return false;
        }

        @Override
        public String engineGetCertificateAlias(Certificate cert) {
            for (Map.Entry<String, KeyStore.PrivateKeyEntry> entry : entries_.entrySet()) {
                if (entry.getValue().getCertificate().equals(cert)) {
                    return entry.getKey();
                }
            }
            return null;
        }

        @Override
        public void engineStore(OutputStream stream, char[] password) {
            throw new UnsupportedOperationException("the entries are kept in memory");
        }

        @Override
        public void engineLoad(InputStream stream, char[] password) {
            // the entries are kept in memory; nothing to read
        }
    }

    /**
     * Makes an RSA pair for the alias of the KeyPairGeneratorSpec and keeps it.
     */
    static final class Generator extends KeyPairGeneratorSpi {
        private String alias_;
        private int keySize_ = 2048;

        @Override
        public void initialize(int keySize, SecureRandom random) {
            keySize_ = keySize;
        }

        @Override
        public void initialize(AlgorithmParameterSpec params, SecureRandom random)
                throws InvalidAlgorithmParameterException {
            // Only a KeyPairGeneratorSpec is accepted here, whereas Android's generator also takes
            // a KeyGenParameterSpec.
            if (!(params instanceof KeyPairGeneratorSpec)) {
                throw new InvalidAlgorithmParameterException("a KeyPairGeneratorSpec is needed");
            }
            KeyPairGeneratorSpec spec = (KeyPairGeneratorSpec) params;
            alias_ = spec.getKeystoreAlias();
            if (spec.getKeySize() > 0) {
                keySize_ = spec.getKeySize();
            }
        }

        @Override
        public KeyPair generateKeyPair() {
            if (alias_ == null) {
                throw new IllegalStateException("not initialized with a KeyPairGeneratorSpec");
            }
            try {
                KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA", "SunRsaSign");
                generator.initialize(keySize_);
                KeyPair pair = generator.generateKeyPair();
                // The certificate is unsigned and holds only the public key. Android makes a
                // self-signed X.509 certificate from the spec's subject, serial number and
                // validity dates.
                Certificate[] chain = { new PublicKeyCertificate(pair.getPublic()) };
                entries_.put(alias_, new KeyStore.PrivateKeyEntry(pair.getPrivate(), chain));
                return pair;
            } catch (java.security.GeneralSecurityException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /**
     * Carries the public key of an entry. It is not signed, so it verifies against no key.
     */
    static final class PublicKeyCertificate extends Certificate {
        private final PublicKey publicKey_;

        PublicKeyCertificate(PublicKey publicKey) {
            super("X.509");
            publicKey_ = publicKey;
        }

        @Override
        public byte[] getEncoded() {
            // This returns the public key's encoding, not an encoded X.509 certificate as on
            // Android.
            return publicKey_.getEncoded();
        }

        @Override
        public void verify(PublicKey key) throws SignatureException {
            throw new SignatureException("unsigned certificate");
        }

        @Override
        public void verify(PublicKey key, String sigProvider) throws SignatureException {
            throw new SignatureException("unsigned certificate");
        }

        @Override
        public String toString() {
            return "certificate for " + publicKey_;
        }

        @Override
        public PublicKey getPublicKey() {
            return publicKey_;
        }
    }
}
