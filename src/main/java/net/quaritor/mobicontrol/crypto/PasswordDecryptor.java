/*
 * Static only: decodes Base64 text and reads the bytes in the charset that the unicode flag picks.
 */
package net.quaritor.mobicontrol.crypto;

import android.util.Base64;

import java.nio.charset.StandardCharsets;

/**
 * Passwords reach the agent Base64-encoded, as UTF-8 or, when unicode, as UTF-16LE text.
 */
public final class PasswordDecryptor {
    private PasswordDecryptor() {
    }

    /** Throws IllegalArgumentException for text that is not Base64. */
    public static String decrypt(final String encrypted, final boolean unicode) {
        // Example: "aGk=" gives "hi" as UTF-8, and "aABpAA==" gives "hi" as UTF-16LE, at two bytes
        // per character.
        final byte[] bytes = Base64.decode(encrypted, Base64.DEFAULT);
        return new String(bytes, unicode ? StandardCharsets.UTF_16LE : StandardCharsets.UTF_8);
    }
}
