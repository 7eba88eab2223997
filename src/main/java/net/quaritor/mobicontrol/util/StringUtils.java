/*
 * String helpers for hex and Base64 encoding, emptiness tests and white-space normalization; null
 * is handled where noted.
 */
package net.quaritor.mobicontrol.util;

import android.util.Base64;

import com.google.common.base.Optional;

public final class StringUtils {
    private StringUtils() {
    }

    public static String toHexString(final byte[] bytes) {
        final StringBuilder builder = new StringBuilder(bytes.length * 2);
        for (final byte b : bytes) {
            // The mask makes the byte unsigned, giving two digits per byte: -1 prints "ff" and 10
            // prints "0a". A null array throws NullPointerException when the capacity is computed.
            builder.append(String.format("%02x", b & 0xff));
        }
        return builder.toString();
    }

    public static boolean isEmpty(final String value) {
        return value == null || value.isEmpty();
    }

    public static boolean isNotEmpty(final String value) {
        return !isEmpty(value);
    }

    /** Base64 on one line. */
    public static String encode(final byte[] data) {
        // NO_WRAP leaves out the line breaks that Base64.DEFAULT adds every 76 characters.
        return Base64.encodeToString(data, Base64.NO_WRAP);
    }

    /** Absent for null, empty or malformed text. */
    public static Optional<byte[]> decode(final String text) {
        if (isEmpty(text)) {
            return Optional.absent();
        }
        try {
            // Android's Base64.decode throws IllegalArgumentException on bad padding, which is
            // caught below and returned as absent.
            return Optional.of(Base64.decode(text, Base64.DEFAULT));
        } catch (final IllegalArgumentException e) {
            return Optional.absent();
        }
    }

    /** Trimmed, with runs of white space made single spaces. */
    public static String normalize(final String value) {
        // Example: "  a \t b " becomes "a b".
        return value == null ? null : value.trim().replaceAll("\\s+", " ");
    }
}
