/*
 * Returns the MD5 digest of a non-empty string as lowercase hex; md5Hex hashes the string and
 * toHex formats the digest.
 */
package jp.co.obranix.consumer.ifilter.util;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 *
 * Utility class for hashing
 *
 */
public abstract class Md5Hasher {
    public static String md5Hex(String str) {
        if (str == null || str.length() == 0) {
            throw new IllegalArgumentException(
                    "String to encrypt cannot be null or zero length");
        }

        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            // getBytes() with no argument encodes with the platform default charset, so non-ASCII
            // input hashes according to that charset.
            md.update(str.getBytes());
            return toHex(md.digest());
        } catch (NoSuchAlgorithmException ex) {
            ex.printStackTrace();
        }

        // Reached only when MD5 is unavailable; callers then get an empty string instead of an
        // exception.
        return "";
    }

    private static String toHex(byte[] digest) {
        StringBuffer hexString = new StringBuffer();
        for (int i = 0; i < digest.length; i++) {
            int d = digest[i] & 0xff;
            // Bytes below 0x10 get a leading zero, so every byte is two characters and a 16-byte
            // digest is always 32 characters; for example 0x0a becomes "0a", not "a".
            if (d < 0x10) {
                hexString.append("0" + Integer.toHexString(digest[i] & 0xff));
            } else {
                hexString.append(Integer.toHexString(digest[i] & 0xff));
            }
        }
        return hexString.toString();
    }

}
