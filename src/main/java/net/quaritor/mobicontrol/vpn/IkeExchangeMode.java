/*
 * Pairs each IKE exchange mode with its integer code and converts codes back to modes.
 */
package net.quaritor.mobicontrol.vpn;

public enum IkeExchangeMode {
    Main(2),
    Aggresive(4);

    private final int value;

    IkeExchangeMode(final int value) {
        this.value = value;
    }

    public int asInteger() {
        return value;
    }

    public static IkeExchangeMode fromInteger(final int intValue) {
        for(IkeExchangeMode mode : IkeExchangeMode.values()) {
            if(mode.value == intValue) {
                return mode;
            }
        }

        // Codes other than 2 or 4, such as 3, end here with an exception rather than a null
        // result.
        throw new IllegalStateException(String.format("Invalid value %d for IkeExchangeMode", intValue));
    }
}
