/*
 * Immutable holder for a single SuiteBType chosen at construction and returned unchanged by its
 * getter.
 */
package net.quaritor.mobicontrol.vpn;

/**
 * The IPsec settings of a premium profile: its Suite B cipher suite.
 */
public class IpSecSettings {
    private final SuiteBType suiteBType;

    public IpSecSettings(final SuiteBType suiteBType) {
        this.suiteBType = suiteBType;
    }

    public SuiteBType getSuiteBType() {
        return suiteBType;
    }
}
