/*
 * Decrypts the portal's hex-encoded channel list with AES in CBC mode and PKCS5 padding, using a
 * fixed key and IV taken as UTF-8 bytes. Callers get raw plaintext bytes and decode them
 * themselves.
 */
package com.devbrackets.android;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * The portal's encryption of the channel list: AES/CBC with PKCS5 padding, sent as hex.
 */
public class MCrypt {
    private static final String IV = "fedcba9876543210";
    private static final String SECRET_KEY = "0123456789abcdef";

    public byte[] decrypt(String code) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(SECRET_KEY.getBytes("UTF-8"), "AES"),
                new IvParameterSpec(IV.getBytes("UTF-8")));
        return cipher.doFinal(hexToBytes(code));
    }

    /**
     * Each pair of hex digits becomes one byte, so "0aff" gives 10 and -1. An odd trailing digit
     * is dropped.
     */
    private static byte[] hexToBytes(String hex) {
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return bytes;
    }
}
