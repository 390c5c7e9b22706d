/*
 * Checks that the key chain wrapper encrypts with a key kept in the Android key store under an
 * alias. Any wrapper built with that alias, whatever its id, can then decrypt the result. Input
 * not produced under the alias, or bytes that are not ciphertext at all, decrypt to an empty array
 * instead of failing.
 */
package com.bosch.app_toolkit.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.bosch.host.Start;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class KeyChainWrapperTest {

    // job 16
    @Test
    public void whatOneWrapperEncryptsAnyWrapperOfTheAliasDecrypts() throws Exception {
        Start.launch();
        byte[] secret = "camera password".getBytes(StandardCharsets.UTF_8);

        KeyChainWrapper first = new KeyChainWrapper(1L, "credentials");
        byte[] encrypted = first.encrypt(secret);
        // A 15-byte secret comes out as 256 bytes of ciphertext.
        assertEquals(256, encrypted.length);
        assertFalse(Arrays.equals(secret, encrypted));
        assertArrayEquals(secret, first.decrypt(encrypted));
        assertArrayEquals(secret, new KeyChainWrapper(2L, "credentials").decrypt(encrypted));

        // Loading the platform key store with null shows the key entry the wrapper left under its
        // alias.
        KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
        keyStore.load(null);
        assertEquals(true, keyStore.containsAlias("credentials"));
    }

    @Test
    public void inputNotMadeWithTheAliasKeyDecryptsToNothing() throws Exception {
        Start.launch();
        byte[] encrypted = new KeyChainWrapper(1L, "credentials").encrypt(new byte[] {1, 2, 3});

        assertArrayEquals(new byte[0], new KeyChainWrapper(3L, "other").decrypt(encrypted));
        assertArrayEquals(new byte[0], new KeyChainWrapper(1L, "credentials").decrypt(new byte[] {1, 2, 3}));
    }
}
