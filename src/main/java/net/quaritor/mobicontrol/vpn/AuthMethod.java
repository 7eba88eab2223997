/*
 * Authentication methods, each with a fixed integer code for storage.
 */
package net.quaritor.mobicontrol.vpn;

/**
 * Stored as its code; an unknown code throws.
 */
public enum AuthMethod {
    PresharedKey(0),
    Certificate(1),
    EapMschapV2(2);

    private final int value;

    AuthMethod(final int value) {
        this.value = value;
    }

    public int asInteger() {
        return value;
    }

    /**
     * A linear scan over the constants: 1 gives Certificate and 5 throws IllegalStateException.
     * The codes are explicit, so reordering the constants does not change stored values.
     */
    public static AuthMethod fromInteger(final int intValue) {
        for (final AuthMethod item : values()) {
            if (item.value == intValue) {
                return item;
            }
        }
        throw new IllegalStateException(String.format("Invalid value %d for AuthMethod", intValue));
    }
}
