/*
 * Base of the client settings types; holds the client key, fixed at construction, that subclasses
 * pass up.
 */
package net.quaritor.mobicontrol.vpn;

/**
 * A VPN profile's client settings, tagged with the client's key.
 */
public class VpnConfigBase {
    private final String vpnClientType;

    public VpnConfigBase(final String vpnClientType) {
        this.vpnClientType = vpnClientType;
    }

    public String getVpnClientType() {
        return vpnClientType;
    }
}
