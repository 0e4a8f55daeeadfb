/*
 * Hashes a string with SHA-1 over its UTF-8 bytes and returns the 20-byte digest as 40 lowercase
 * hex digits.
 */
package de.selnoro.freiwerkelearning.api;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * SHA-1 eines Textes (UTF-8) als Hex-String in Kleinbuchstaben
 */
public class AeSimpleSHA1 {

    public static String SHA1(String text) throws NoSuchAlgorithmException, UnsupportedEncodingException {
        MessageDigest md = MessageDigest.getInstance("SHA-1");
        byte[] sha1hash = md.digest(text.getBytes("UTF-8"));
        StringBuilder result = new StringBuilder();
        for (byte b : sha1hash) {
            // Masking with 0xff turns a signed byte such as -1 into 255, which prints as "ff". The
            // %02x format pads small values, so 10 becomes "0a".
            result.append(String.format("%02x", b & 0xff));
        }
        return result.toString();
    }
}
