/*
 * Turns a string into Base64 ciphertext and back with AES, building a new Cipher for each call in
 * the mode asked for. A null value passes through as null. Any failure, such as text that is not
 * valid Base64 or ciphertext that does not decrypt, comes out as an IllegalStateException.
 */
package com.norsarel.conveniencego.util;

import android.util.Base64;

import java.nio.charset.Charset;
import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts the values the profile database keeps (email, card numbers) as Base64 text. The same
 * input always gives the same output, so stored values can still be compared.
 */
public final class EmailCipher {

    private static final Charset UTF8 = Charset.forName("UTF-8");
    private static final String SEED = "com.norsarel.conveniencego.profile";

    private EmailCipher() {
    }

    private static Cipher cipher(int mode) throws Exception {
        byte[] key = MessageDigest.getInstance("SHA-256").digest(SEED.getBytes(UTF8));
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        cipher.init(mode, new SecretKeySpec(key, 0, 16, "AES"));
        return cipher;
    }

    public static String encrypt(String value) {
        if (value == null) {
            return null;
        }
        try {
            // NO_WRAP keeps the result on one line, with no line breaks to strip before it is
            // stored or compared.
            return Base64.encodeToString(cipher(Cipher.ENCRYPT_MODE).doFinal(value.getBytes(UTF8)), Base64.NO_WRAP);
        } catch (Exception e) {
            throw new IllegalStateException("Encryption failed", e);
        }
    }

    public static String decrypt(String value) {
        if (value == null) {
            return null;
        }
        try {
            // Decoding also uses NO_WRAP, and the bytes are read back as UTF-8 to match encrypt.
            return new String(cipher(Cipher.DECRYPT_MODE).doFinal(Base64.decode(value, Base64.NO_WRAP)), UTF8);
        } catch (Exception e) {
            throw new IllegalStateException("Decryption failed", e);
        }
    }
}
