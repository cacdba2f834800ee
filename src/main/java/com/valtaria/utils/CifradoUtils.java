/*
 * Encrypts and decrypts strings with AES, storing the result as Base64 text. Each call derives the
 * key through clave(). A null input returns null. Any failure, such as text that is not valid
 * Base64 or a wrong length, is rethrown as IllegalStateException.
 */
package com.valtaria.utils;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts the passwords and tokens that are stored. The key is fixed, so a text always encrypts to
 * the same value and stored values can be compared.
 */
public final class CifradoUtils {

    private CifradoUtils() {
    }

    private static SecretKeySpec clave() throws Exception {
        byte[] hash = MessageDigest.getInstance("SHA-256").digest("com.valtaria".getBytes(StandardCharsets.UTF_8));
        // Keeps the first 16 bytes of the 32-byte SHA-256 digest, which gives a 128-bit AES key.
        return new SecretKeySpec(hash, 0, 16, "AES");
    }

    public static String cifrar(String texto) {
        if (texto == null)
            return null;
        try {
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, clave());
            // Base64.DEFAULT wraps lines and ends with a newline, and descifrar decodes with the
            // same flag.
            return Base64.encodeToString(cipher.doFinal(texto.getBytes(StandardCharsets.UTF_8)), Base64.DEFAULT);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    public static String descifrar(String texto) {
        if (texto == null)
            return null;
        try {
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, clave());
            return new String(cipher.doFinal(Base64.decode(texto, Base64.DEFAULT)), StandardCharsets.UTF_8);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
