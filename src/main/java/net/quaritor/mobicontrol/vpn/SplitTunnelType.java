/*
 * Three split tunnel modes, each tied to a fixed integer code that asInteger returns and
 * fromInteger maps back.
 */
package net.quaritor.mobicontrol.vpn;

/**
 * Stored as its code; an unknown code throws.
 */
public enum SplitTunnelType {
    Disabled(0),
    Auto(1),
    Manual(2);

    private final int value;

    SplitTunnelType(final int value) {
        this.value = value;
    }

    public int asInteger() {
        return value;
    }

    public static SplitTunnelType fromInteger(final int intValue) {
        for (final SplitTunnelType item : values()) {
            if (item.value == intValue) {
                return item;
            }
        }
        // No match throws; for example fromInteger(5) gives Invalid value 5 for SplitTunnelType.
        throw new IllegalStateException(String.format("Invalid value %d for SplitTunnelType", intValue));
    }
}
