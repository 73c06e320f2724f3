package jp.co.obranix.consumer.ifilter.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The serial encryption DContentsClient sends: OpenSSL's EVP_BytesToKey (SHA-256) AES-256-CBC. */
@RunWith(RobolectricTestRunner.class)
public class AesCipherTest {
    @Test
    public void encryptMatchesOpensslAndWrapsSaltAndCiphertext() throws Exception {
        // openssl enc -aes-256-cbc -md sha256 -S 0102030405060708 -pass pass:secret encrypts
        // "AB-1234" to qgyW66oDuCGzA4CSJpgA1A== (Base64); the result is Base64(salt + that text).
        assertEquals("AQIDBAUGBwhxZ3lXNjZvRHVDR3pBNENTSnBnQTFBPT0=",
                AesCipher.INSTANCE.encrypt("AB-1234", "secret", new byte[]{1, 2, 3, 4, 5, 6, 7, 8}));
    }
}
