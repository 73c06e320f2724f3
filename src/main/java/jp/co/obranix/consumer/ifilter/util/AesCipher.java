/*
 * Encrypts a string with AES-256 in CBC mode, using a key and IV derived from a password and salt
 * by repeated SHA-256, and returns Base64 text. encrypt calls deriveKey, splits its output into
 * key and IV, passes the UTF-8 plaintext to encryptAes, then prepends the salt. randomBytes
 * returns random byte arrays of any length, such as a salt. The class holds no state, so its
 * single instance can be shared.
 */
package jp.co.obranix.consumer.ifilter.util;

import android.util.Base64;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import kotlin.collections.ArraysKt;
import kotlin.text.Charsets;

public final class AesCipher {

    public static final AesCipher INSTANCE = new AesCipher();

    private AesCipher() {}

    public final byte[] randomBytes(int size) {
        SecureRandom secureRandom = new SecureRandom();
        byte[] bytes = new byte[size];
        secureRandom.nextBytes(bytes);
        return bytes;
    }

    public final String encrypt(String data, String password, byte[] salt)
            throws InvalidAlgorithmParameterException, InvalidKeyException,
            NoSuchAlgorithmException, BadPaddingException,
            IllegalBlockSizeException, NoSuchPaddingException {
        byte[] derivedKey = deriveKey(salt, password);
        // Bytes 0 to 31 become the 256-bit AES key and bytes 32 to 47 the 16-byte IV, which is why
        // deriveKey must yield at least 48 bytes.
        byte[] keyBytes = ArraysKt.copyOfRange(derivedKey, 0, 32);
        byte[] ivBytes = ArraysKt.copyOfRange(derivedKey, 32, 32 + 16);
        byte[] encryptedData = encryptAes(data.getBytes(Charsets.UTF_8), keyBytes, ivBytes);
        // encryptedData is already Base64 text as bytes, so the output is Base64 of the raw salt
        // followed by that text, with no length marker between them.
        byte[] result = ArraysKt.plus(salt, encryptedData);
        return Base64.encodeToString(result, Base64.NO_WRAP);
    }

    // Appends SHA-256 blocks of (key so far + password + salt) until 48 bytes are available
    private final byte[] deriveKey(byte[] salt, String password) throws NoSuchAlgorithmException {
        byte[] passwordBytes = password.getBytes(Charsets.UTF_8);
        byte[] key = new byte[0];
        // Each pass adds 32 bytes: pass one hashes password+salt, and pass two hashes those 32
        // bytes+password+salt. The loop stops at 64 bytes, of which encrypt uses the first 48.
        while (key.length < 48) {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] messageDigest = ArraysKt.plus(ArraysKt.plus(key, passwordBytes), salt);
            byte[] block = digest.digest(messageDigest);
            key = ArraysKt.plus(key, block);
        }
        return key;
    }

    private final byte[] encryptAes(byte[] dataBytes, byte[] keyBytes, byte[] ivBytes)
            throws InvalidAlgorithmParameterException, InvalidKeyException,
            NoSuchAlgorithmException, BadPaddingException,
            IllegalBlockSizeException, NoSuchPaddingException {
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(keyBytes, "AES"), new IvParameterSpec(ivBytes));
        byte[] doFinal = cipher.doFinal(dataBytes);
        return Base64.encode(doFinal, Base64.NO_WRAP);
    }
}
