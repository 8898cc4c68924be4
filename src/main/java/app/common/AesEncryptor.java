/*
 * Encrypts a string with AES in CBC mode, using a key built from a fixed string. It logs the
 * intermediate forms at debug level and returns the Base64 text, or null when any step throws.
 */
package app.common;

import android.util.Base64;
import android.util.Log;

import java.net.URLEncoder;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.Charsets;


/**
 * Encrypts plain text with AES/CBC and returns the cipher text Base64-encoded.
 */
public final class AesEncryptor {
    private String TAG = "AESEncryptionHelper";

    public final String encrypt(String value) {
        Intrinsics.checkNotNullParameter(value, "value");
        try {
            byte[] keyStart = "AES_KEY_PLACEHOLDER".getBytes(Charsets.UTF_8);
            byte[] keyBytes = new byte[16];
            // The key bytes are cut or zero-padded to exactly 16, so the cipher runs as AES-128. A
            // 20-byte source keeps its first 16 bytes, and a 10-byte source gets six trailing
            // zeros.
            System.arraycopy(keyStart, 0, keyBytes, 0, Math.min(keyStart.length, 16));
            byte[] content = value.getBytes(Charsets.UTF_8);
            SecretKeySpec secretKeySpec = new SecretKeySpec(keyBytes, "AES");
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            // The IV is a newly allocated 16-byte array, which matches the AES block size that CBC
            // requires.
            byte[] iv = new byte[16];
            cipher.init(Cipher.ENCRYPT_MODE, secretKeySpec, new IvParameterSpec
                    ((iv)));
            byte[] result = cipher.doFinal(content);

            Log.d(TAG, Intrinsics.stringPlus("[ENCODED]:n", new String(result, Charsets.UTF_8)));
            Log.d(TAG, URLEncoder.encode(new String(result, Charsets.UTF_8), "UTF-8"));
            Log.d(TAG, Base64.encodeToString(result, Base64.DEFAULT));
            // Base64.DEFAULT wraps lines at 76 characters and appends a trailing newline to the
            // encoded text.
            return Base64.encodeToString(result, Base64.DEFAULT);
        } catch (Exception ex) {
            Log.d(TAG, String.valueOf(ex.getMessage()));
        }
        return null;
    }
}
