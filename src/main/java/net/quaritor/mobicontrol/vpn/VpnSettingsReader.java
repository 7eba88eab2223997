/*
 * Reads per-container VPN client options from the settings storage and returns them as
 * PremiumVpnSettings. Each key sits in the VPN section and is indexed by container id through
 * forIndex, and a missing value falls back to a fixed default.
 */
package net.quaritor.mobicontrol.vpn;

import com.google.inject.Inject;

import net.quaritor.mobicontrol.settings.SectionName;
import net.quaritor.mobicontrol.settings.SettingsStorage;
import net.quaritor.mobicontrol.vpn.reader.VpnClientSettingsReader;

import org.jetbrains.annotations.NotNull;

public class VpnSettingsReader implements VpnClientSettingsReader {

    /**
     * Base keys; forIndex gives each container its own entry under each of them.
     */
    static final SectionName backupVpnServerSetting = SectionName.of("VPN", "BackupVpnServer");
    static final SectionName backupVpnServerEnabledSetting = SectionName.of("VPN", "BackupVpnServerEnabled");
    static final SectionName deadPeerDetectionSetting = SectionName.of("VPN", "DeadPeerDetectionEnabled");
    static final SectionName userAuthSetting = SectionName.of("VPN", "UserAuthEnabled");
    static final SectionName smartCardAuthSetting = SectionName.of("VPN", "SmartCardAuthEnabled");
    static final SectionName fipsSetting = SectionName.of("VPN", "FipsEnabled");

    private final SettingsStorage settingsStore;

    @Inject
    public VpnSettingsReader(@NotNull SettingsStorage settingsStore) {
        this.settingsStore = settingsStore;
    }

    @Override
    public VpnConfigBase readSettings(int containerId) {
        // Defaults when a value is missing are true for user authentication, an empty backup
        // server and false for every other flag. Arguments are positional, so their order must
        // match the PremiumVpnSettings constructor, with the backup-enabled flag ahead of the
        // server name.
        return new PremiumVpnSettings(
            settingsStore.getValue(backupVpnServerEnabledSetting.forIndex(containerId)).getBoolean().or(false),
            settingsStore.getValue(backupVpnServerSetting.forIndex(containerId)).getString().or(""),
            settingsStore.getValue(deadPeerDetectionSetting.forIndex(containerId)).getBoolean().or(false),
            settingsStore.getValue(userAuthSetting.forIndex(containerId)).getBoolean().or(true),
            settingsStore.getValue(smartCardAuthSetting.forIndex(containerId)).getBoolean().or(false),
            settingsStore.getValue(fipsSetting.forIndex(containerId)).getBoolean().or(false));
    }
}
