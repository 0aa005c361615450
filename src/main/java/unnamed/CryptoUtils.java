/*
 * Turns parameters and bytes into text: sign joins a sorted map into a query-like string and
 * MD5-hashes it, hex renders a digest, and encrypt Base64-encodes a string byte for byte.
 */
package unnamed;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Map;
import java.util.SortedMap;

public class CryptoUtils {
    /** MD5 (hex) of "k1=v1&k2=v2..." over the map in key order. */
    public static String sign(SortedMap<String, Object> params) {
        StringBuilder text = new StringBuilder();
        for (Map.Entry<String, Object> entry : params.entrySet()) {
            // The separator goes only between pairs, so {a=1, b=2} becomes "a=1&b=2"; values are
            // not URL-encoded and a null value prints as "null".
            if (text.length() > 0) {
                text.append('&');
            }
            text.append(entry.getKey()).append('=').append(entry.getValue());
        }
        try {
            return hex(MessageDigest.getInstance("MD5").digest(text.toString().getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Lower-case hex of a digest. */
    static String hex(byte[] digest) {
        StringBuilder hex = new StringBuilder();
        for (byte b : digest) {
            // %02x keeps leading zeros and gives negative bytes their unsigned form, e.g. 0x0a
            // gives "0a" and -1 gives "ff".
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }

    /** Base64 text of the cipher output of JniUtils.encrypt. */
    public static String encrypt(String cipher) {
        // ISO-8859-1 maps each char from 0 to 255 to one byte, and chars above 255 become '?';
        // NO_WRAP keeps the output on one line.
        return Base64.encodeToString(cipher.getBytes(StandardCharsets.ISO_8859_1), Base64.NO_WRAP);
    }
}
