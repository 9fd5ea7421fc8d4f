/*
 * Computes the MD5 digest of a string's CP1252 bytes as lowercase hex; md5 returns null if either
 * the algorithm or the charset is unavailable.
 */
package com.ixsatra.app.utils;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class MD5Util{
    public static String toHex(byte[] bytes) {
        StringBuffer md5HexString = new StringBuffer();

        for (int i = 0; i < bytes.length; i++) {
            // OR-ing with 0x100 always yields three hex digits, and substring(1, 3) keeps the last
            // two. Byte 0x0A gives "10a" and then "0a"; byte -1 masks to 0xff, giving "1ff" and
            // then "ff".
            md5HexString.append(Integer.toHexString(0x100 | (bytes[i] & 0xff)).substring(1, 3));
        }
        return md5HexString.toString();
    }

    public static String md5(String plainText){
        String hash = null;

        try {
            MessageDigest md5 = MessageDigest.getInstance("MD5");

            byte[] md5Digest = md5.digest(plainText.getBytes("CP1252"));

            hash = toHex(md5Digest);

        } catch (NoSuchAlgorithmException e) {
            // hash stays null
        }catch(UnsupportedEncodingException ex){
            // hash stays null
        }
        return hash;
    }
}
