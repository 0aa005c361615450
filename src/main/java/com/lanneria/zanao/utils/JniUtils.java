package com.lanneria.zanao.utils;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Stands for the app's native cipher library, which is absent: AES with one fixed key, in Java.
 * encrypt gives the cipher bytes as ISO-8859-1 text (CryptoUtils.encrypt makes Base64 of them);
 * decrypt takes that Base64 in its URL-safe form.
 */
public class JniUtils {
    public static final String CIPHER_KEY = "zanao-cipher-key";

    private static Cipher cipher(int mode) throws GeneralSecurityException {
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        cipher.init(mode, new SecretKeySpec(CIPHER_KEY.getBytes(StandardCharsets.UTF_8), "AES"));
        return cipher;
    }

    public static String encrypt(String text) {
        try {
            return new String(cipher(Cipher.ENCRYPT_MODE).doFinal(text.getBytes(StandardCharsets.UTF_8)), StandardCharsets.ISO_8859_1);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The text of URL-safe Base64 cipher bytes, or "" when they do not decrypt. */
    public static String decrypt(String urlSafeBase64) {
        try {
            byte[] bytes = Base64.decode(urlSafeBase64, Base64.URL_SAFE);
            return new String(cipher(Cipher.DECRYPT_MODE).doFinal(bytes), StandardCharsets.UTF_8);
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            return "";
        }
    }
}
