/*
 * Extends the flagged client settings with the backend id of the Knox container the profile
 * targets; the client key and activation flag pass up unchanged to FlaggedVpnConfig.
 */
package net.quaritor.mobicontrol.vpn;

/**
 * Client settings of a profile for a Knox container, named by the container's backend id.
 */
public class KnoxVpnConfig extends FlaggedVpnConfig {
    private final String containerBackendId;

    public KnoxVpnConfig(final String vpnClientType, final boolean activationDisabled, final String containerBackendId) {
        super(vpnClientType, activationDisabled);
        this.containerBackendId = containerBackendId;
    }

    public String getContainerBackendId() {
        return containerBackendId;
    }
}
