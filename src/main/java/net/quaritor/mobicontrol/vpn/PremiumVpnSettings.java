/*
 * Immutable client settings for Knox premium profiles: backup server, dead peer detection, user
 * and smart card authentication and FIPS switches, all fixed at construction.
 */
package net.quaritor.mobicontrol.vpn;

/**
 * Client settings of a Knox premium VPN connection.
 */
public class PremiumVpnSettings extends VpnConfigBase {
    /**
     * Key of this client in the reader and provider maps; KnoxVpnModule pairs it with the premium
     * profile type.
     */
    public static final String TYPE_KEY = "K";

    private final boolean backupServerEnabled;
    /**
     * Kept as given even when backupServerEnabled is false; the getters do not combine the two.
     */
    private final String backupServer;
    private final boolean deadPeerDetectionEnabled;
    private final boolean userAuthEnabled;
    private final boolean smartCardAuthEnabled;
    private final boolean fipsEnabled;

    public PremiumVpnSettings(final boolean backupServerEnabled, final String backupServer, final boolean deadPeerDetectionEnabled,
                              final boolean userAuthEnabled, final boolean smartCardAuthEnabled, final boolean fipsEnabled) {
        // Every instance carries TYPE_KEY as its client key, so no caller can build one for
        // another client.
        super(TYPE_KEY);
        this.backupServerEnabled = backupServerEnabled;
        this.backupServer = backupServer;
        this.deadPeerDetectionEnabled = deadPeerDetectionEnabled;
        this.userAuthEnabled = userAuthEnabled;
        this.smartCardAuthEnabled = smartCardAuthEnabled;
        this.fipsEnabled = fipsEnabled;
    }

    public boolean isBackupServerEnabled() {
        return backupServerEnabled;
    }

    public String getBackupServer() {
        return backupServer;
    }

    public boolean isDeadPeerDetectionEnabled() {
        return deadPeerDetectionEnabled;
    }

    public boolean isUserAuthEnabled() {
        return userAuthEnabled;
    }

    public boolean isSmartCardAuthEnabled() {
        return smartCardAuthEnabled;
    }

    public boolean isFipsEnabled() {
        return fipsEnabled;
    }
}
