package net.quaritor.mobicontrol.util;

public final class StringUtils {
    private StringUtils() {
    }

    public static String toHexString(final byte[] bytes) {
        final StringBuilder builder = new StringBuilder(bytes.length * 2);
        for (final byte b : bytes) {
            builder.append(String.format("%02x", b & 0xff));
        }
        return builder.toString();
    }
}
