/*
 * Adds to the client key a flag, fixed at construction, that says whether the profile is to be set
 * up without being activated; KnoxVpnConfig builds on it.
 */
package net.quaritor.mobicontrol.vpn;

/**
 * Client settings of a profile that may be created without being activated.
 */
public class FlaggedVpnConfig extends VpnConfigBase {
    private final boolean activationDisabled;

    public FlaggedVpnConfig(final String vpnClientType, final boolean activationDisabled) {
        super(vpnClientType);
        this.activationDisabled = activationDisabled;
    }

    public boolean isActivationDisabled() {
        return activationDisabled;
    }
}
