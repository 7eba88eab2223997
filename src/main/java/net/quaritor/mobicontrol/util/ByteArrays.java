/*
 * Copies byte arrays so callers do not share them; null stays null.
 */
package net.quaritor.mobicontrol.util;

public final class ByteArrays {
    private ByteArrays() {
    }

    public static byte[] copy(final byte[] bytes) {
        return bytes == null ? null : bytes.clone();
    }
}
