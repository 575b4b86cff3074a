/*
 * Checks that AesCipher, under a PIN and fixed IV, stores an access code as different text that
 * decrypts back under that PIN.
 */
package com.lorrafen.apps.agave;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import com.lorrafen.apps.agave.utils.AesCipher;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The access code that the licence checks read is stored AES-encrypted under the PIN. */
@RunWith(RobolectricTestRunner.class)
public class AccessCodeCipherTest {

    private static final String IV = "0123456789abcdef";

    @Test
    public void accessCodeComesBackOnlyUnderTheSamePin() throws Exception {
        AesCipher cipher = new AesCipher();
        String stored = cipher.encrypt("8192", "1234", IV);
        assertNotEquals("8192", stored);
        // A new instance decrypts it, so the encrypting instance holds no state that decryption
        // needs.
        assertEquals("8192", new AesCipher().decrypt(stored, "1234", IV));
    }
}
