package net.quaritor.mobicontrol.settings;

import android.util.Base64;
import android.util.Log;

import java.nio.charset.Charset;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class SimpleCipher {

    private static final String PREFIX = ";!@";

    private static final String ALGORITHM = "AES";
    private static final String TRANSFORMATION = ALGORITHM + "/CBC/PKCS5Padding";
    private static final int IV_LENGTH = 16;
    private static final int KEY_LENGTH = 16;
    private static final Charset UTF_8 = Charset.forName("UTF-8");

    private Cipher cipher;

    private IvParameterSpec iv;
    private SecretKeySpec key;

    public SimpleCipher(String password) {
        this(password.getBytes(UTF_8));
    }

    public SimpleCipher(byte[] seed) {

        try {
            cipher = Cipher.getInstance(TRANSFORMATION);
            SecureRandom random = new SecureRandom(seed);

            byte[] ivBytes = new byte[IV_LENGTH];
            random.nextBytes(ivBytes);
            iv = new IvParameterSpec(ivBytes);

            byte[] keyBytes = new byte[KEY_LENGTH];
            random.nextBytes(keyBytes);
            key = new SecretKeySpec(keyBytes, ALGORITHM);

        } catch (Exception ex) {
            Log.e("soti", "[SimpleCipher][SimpleCipher] " + ex);
        }
    }

    public String encrypt(String unencrypted) {
        try {
            cipher.init(Cipher.ENCRYPT_MODE, key, iv);
            byte[] encrypted = cipher.doFinal(unencrypted.getBytes(UTF_8));
            return (PREFIX + Base64.encodeToString(encrypted, Base64.DEFAULT)).trim();
        } catch (Exception ex) {
            Log.e("soti", "[SimpleCipher][encrypt] " + ex);
        }
        return unencrypted;
    }

    public String decrypt(String raw) {
        String decrypted = raw;
        if (raw.startsWith(PREFIX)) {
            String safetyOff = raw.substring(PREFIX.length());
            try {
                cipher.init(Cipher.DECRYPT_MODE, key, iv);
                byte[] encrypted = Base64.decode(safetyOff, Base64.DEFAULT);
                byte[] decryptedBytes = cipher.doFinal(encrypted);
                decrypted = new String(decryptedBytes, UTF_8);
            } catch (Exception ex) {
                Log.d("soti", "[SimpleCipher][decrypt] " + ex);
                decrypted = safetyOff;
            }
        }
        return decrypted;
    }
}
