package unnamed;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Stand-in for the licensing library's obfuscator: enciphers a text (with its key name) by AES,
 * with a key made from the salt, the package name and the device id.
 */
public class LicenseCipher {
    private final byte[] keyBytes;

    public LicenseCipher(byte[] salt, String packageName, String androidId) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            digest.update(salt);
            digest.update((packageName + androidId).getBytes(StandardCharsets.UTF_8));
            keyBytes = digest.digest();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    public String apply(String text, String key) {
        try {
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(Arrays.copyOf(keyBytes, 16), "AES"),
                    new IvParameterSpec(Arrays.copyOfRange(keyBytes, 16, 32)));
            return Base64.encodeToString(cipher.doFinal((key + text).getBytes(StandardCharsets.UTF_8)), Base64.NO_WRAP);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
