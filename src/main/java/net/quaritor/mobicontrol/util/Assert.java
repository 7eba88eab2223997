package net.quaritor.mobicontrol.util;

public final class Assert {
    private Assert() {
    }

    public static void checkNotNull(final Object value, final String message) {
        if (value == null) {
            throw new IllegalArgumentException(message);
        }
    }

    public static void checkState(final boolean state, final String message) {
        if (!state) {
            throw new IllegalStateException(message);
        }
    }
}
