/*
 * Parses trimmed whole numbers into Optional; null, malformed or out-of-range text gives absent.
 */
package net.quaritor.mobicontrol.util;

import com.google.common.base.Optional;

/**
 * Number parsing that gives absent instead of throwing.
 */
public final class IntegerParser {
    private IntegerParser() {
    }

    public static Optional<Integer> parseInt(final String text) {
        try {
            // Example: " 42 " gives 42 and "4.2" gives absent. "3000000000" is absent here but
            // parseLong accepts it.
            return text == null ? Optional.<Integer>absent() : Optional.of(Integer.parseInt(text.trim()));
        } catch (final NumberFormatException e) {
            return Optional.absent();
        }
    }

    public static Optional<Long> parseLong(final String text) {
        try {
            return text == null ? Optional.<Long>absent() : Optional.of(Long.parseLong(text.trim()));
        } catch (final NumberFormatException e) {
            return Optional.absent();
        }
    }
}
