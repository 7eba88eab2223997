package net.quaritor.mobicontrol.crypto;

import android.util.Base64;

import java.nio.charset.StandardCharsets;

/**
 * Reads a password the management server sends in its transport form, Base64 of the UTF-8 text
 * (URL-safe alphabet when asked); text that is not Base64 raises IllegalArgumentException.
 */
public final class PasswordDecryptor {
    private PasswordDecryptor() {
    }

    public static String decrypt(final String encrypted, final boolean urlSafe) {
        return new String(Base64.decode(encrypted, urlSafe ? Base64.URL_SAFE : Base64.DEFAULT), StandardCharsets.UTF_8);
    }
}
