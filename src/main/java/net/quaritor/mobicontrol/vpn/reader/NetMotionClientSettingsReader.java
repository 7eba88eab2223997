/*
 * Builds the "N" client's settings for one profile index from two boolean keys, each of which
 * reads as false when absent.
 */
package net.quaritor.mobicontrol.vpn.reader;

import com.google.inject.Inject;

import net.quaritor.mobicontrol.settings.SettingsStorage;
import net.quaritor.mobicontrol.vpn.VpnConfigBase;
import net.quaritor.mobicontrol.vpn.WarningLogSettings;

/**
 * The NetMotion client ("N"): SuppressWarnings{i} and Logging{i}.
 */
public class NetMotionClientSettingsReader implements VpnClientSettingsReader {
    private final SettingsStorage settingsStorage;

    @Inject
    public NetMotionClientSettingsReader(final SettingsStorage settingsStorage) {
        this.settingsStorage = settingsStorage;
    }

    @Override
    public VpnConfigBase readSettings(final int index) {
        // The order of the arguments matters: the SuppressWarnings flag is passed first and the
        // Logging flag second.
        return new WarningLogSettings(settingsStorage.getValue(VpnSettingsKeys.key("SuppressWarnings", index)).getBoolean().or(false),
                settingsStorage.getValue(VpnSettingsKeys.key("Logging", index)).getBoolean().or(false));
    }
}
