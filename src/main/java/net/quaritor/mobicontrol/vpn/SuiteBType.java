/*
 * Suite B choices None, Gcm128 and Gcm256 with codes 0, 1 and 2, looked up by a linear scan of
 * values().
 */
package net.quaritor.mobicontrol.vpn;

/**
 * Stored as its code; an unknown code throws.
 */
public enum SuiteBType {
    None(0),
    Gcm128(1),
    Gcm256(2);

    private final int value;

    SuiteBType(final int value) {
        this.value = value;
    }

    public int asInteger() {
        return value;
    }

    public static SuiteBType fromInteger(final int intValue) {
        for (final SuiteBType item : values()) {
            if (item.value == intValue) {
                return item;
            }
        }
        // Any code outside 0 to 2, such as 3, ends here with IllegalStateException.
        throw new IllegalStateException(String.format("Invalid value %d for SuiteBType", intValue));
    }
}
