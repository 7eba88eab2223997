package net.quaritor.mobicontrol.settings;

import android.util.Base64;
import android.util.Log;

import java.nio.charset.Charset;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts short strings with AES in CBC mode, using a key derived once from the constructor's
 * password via PBKDF2, and prefixes the output with a marker so decrypt can tell encrypted text
 * from plain. encrypt produces the marker plus Base64 of the IV followed by the ciphertext;
 * decrypt reverses this and returns unmarked text unchanged. The single Cipher object is
 * re-initialised on each call, so calls on one instance must not overlap across threads. Failures
 * are logged and the input is returned instead of throwing.
 */
public class SimpleCipher {

    /**
     * Marker placed before the Base64 text; decrypt treats any stored value that does not start
     * with it as plain text.
     */
    private static final String PREFIX = ";!@";

    private static final String ALGORITHM = "AES";
    private static final String TRANSFORMATION = ALGORITHM + "/CBC/PKCS5Padding";
    /**
     * AES block size in bytes; the IV takes exactly the first 16 bytes of every message.
     */
    private static final int IV_LENGTH = 16;
    /**
     * 16 bytes gives a 128-bit key, requested from PBKDF2 as KEY_LENGTH * 8 bits.
     */
    private static final int KEY_LENGTH = 16;
    private static final Charset UTF_8 = Charset.forName("UTF-8");
    private static final String KEY_DERIVATION = "PBKDF2WithHmacSHA1";
    /**
     * Constant salt shared by every instance.
     */
    private static final byte[] KEY_SALT = "net.quaritor.mobicontrol.settings".getBytes(UTF_8);
    private static final int KEY_ITERATIONS = 10000;

    private Cipher cipher;

    private final SecureRandom random = new SecureRandom();
    private SecretKeySpec key;

    public SimpleCipher(String password) {
        this(password.getBytes(UTF_8));
    }

    public SimpleCipher(byte[] seed) {

        try {
            cipher = Cipher.getInstance(TRANSFORMATION);
            // The key is derived from the password alone, so every process derives the same one.
            PBEKeySpec spec = new PBEKeySpec(new String(seed, UTF_8).toCharArray(), KEY_SALT, KEY_ITERATIONS, KEY_LENGTH * 8);
            byte[] keyBytes = SecretKeyFactory.getInstance(KEY_DERIVATION).generateSecret(spec).getEncoded();
            key = new SecretKeySpec(keyBytes, ALGORITHM);

        } catch (Exception ex) {
            // If setup fails, cipher and key stay null and the failure is only logged; encrypt
            // then falls into its catch and returns its input.
            Log.e("soti", "[SimpleCipher][SimpleCipher] " + ex);
        }
    }

    public String encrypt(String unencrypted) {
        try {
            // Each message gets a fresh IV, stored ahead of its ciphertext.
            byte[] ivBytes = new byte[IV_LENGTH];
            random.nextBytes(ivBytes);
            cipher.init(Cipher.ENCRYPT_MODE, key, new IvParameterSpec(ivBytes));
            byte[] encrypted = cipher.doFinal(unencrypted.getBytes(UTF_8));
            // Copying the IV into a larger array leaves room for the ciphertext, which arraycopy
            // fills from offset 16. For example, a 5-byte input pads to 16 bytes, giving a 32-byte
            // message and 44 Base64 characters.
            byte[] message = Arrays.copyOf(ivBytes, IV_LENGTH + encrypted.length);
            System.arraycopy(encrypted, 0, message, IV_LENGTH, encrypted.length);
            // Base64.DEFAULT ends the text with a newline, which trim removes; on any failure the
            // plain input is returned unchanged.
            return (PREFIX + Base64.encodeToString(message, Base64.DEFAULT)).trim();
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
                byte[] encrypted = Base64.decode(safetyOff, Base64.DEFAULT);
                // The IV is read back from the first 16 decoded bytes, and only the bytes after it
                // are decrypted.
                cipher.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(encrypted, 0, IV_LENGTH));
                byte[] decryptedBytes = cipher.doFinal(encrypted, IV_LENGTH, encrypted.length - IV_LENGTH);
                decrypted = new String(decryptedBytes, UTF_8);
            } catch (Exception ex) {
                Log.d("soti", "[SimpleCipher][decrypt] " + ex);
                // On a decoding or decryption failure, the text after the marker is returned as
                // is.
                decrypted = safetyOff;
            }
        }
        return decrypted;
    }
}
