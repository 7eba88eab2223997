/*
 * Argument and state checks that throw IllegalArgumentException or IllegalStateException with the
 * given message.
 */
package net.quaritor.mobicontrol.util;

public final class Assert {
    private Assert() {
    }

    public static void notNull(final Object value) {
        notNull(value, "value can't be null");
    }

    public static void notNull(final Object value, final String message) {
        if (value == null) {
            throw new IllegalArgumentException(message);
        }
    }

    public static void notNullOrEmpty(final String value, final String message) {
        // Only null and "" fail, so " " passes.
        if (value == null || value.isEmpty()) {
            throw new IllegalArgumentException(message);
        }
    }

    public static void checkState(final boolean state, final String message) {
        if (!state) {
            throw new IllegalStateException(message);
        }
    }
}
