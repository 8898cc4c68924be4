package app.common;

import android.util.Base64;
import android.util.Log;

import java.net.URLEncoder;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import kb.g_2;
import sb.c_2;

/**
 * Encrypts plain text with AES/CBC and returns the cipher text Base64-encoded.
 */
public final class AesEncryptor {
    private String TAG = "AESEncryptionHelper";

    public final String encrypt(String value) {
        g_2.f(value, "value");
        try {
            byte[] keyStart = "AES_KEY_PLACEHOLDER".getBytes(c_2.b);
            byte[] keyBytes = new byte[16];
            System.arraycopy(keyStart, 0, keyBytes, 0, Math.min(keyStart.length, 16));
            byte[] content = value.getBytes(c_2.b);
            SecretKeySpec secretKeySpec = new SecretKeySpec(keyBytes, "AES");
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            byte[] iv = new byte[16];
            cipher.init(Cipher.ENCRYPT_MODE, secretKeySpec, new IvParameterSpec
                    ((iv)));
            byte[] result = cipher.doFinal(content);

            Log.d(TAG, g_2.l("[ENCODED]:n", new String(result, c_2.b)));
            Log.d(TAG, URLEncoder.encode(new String(result, c_2.b), "UTF-8"));
            Log.d(TAG, Base64.encodeToString(result, Base64.DEFAULT));
            return Base64.encodeToString(result, Base64.DEFAULT);
        } catch (Exception ex) {
            Log.d(TAG, String.valueOf(ex.getMessage()));
        }
        return null;
    }
}
