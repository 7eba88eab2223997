/*
 * Builds the EAP settings of one profile index from its host-suffix string and its validation
 * flag.
 */
package net.quaritor.mobicontrol.vpn.reader;

import com.google.inject.Inject;

import net.quaritor.mobicontrol.settings.SettingsStorage;
import net.quaritor.mobicontrol.vpn.EapSettings;
import net.quaritor.mobicontrol.vpn.VpnProfileBase;

/**
 * NetMotion profiles: EapHostSuffix{i} and EapValidate{i}.
 */
public class NetMotionProtocolSettingsReader implements VpnProtocolSettingsReader {
    private final SettingsStorage settingsStorage;

    @Inject
    public NetMotionProtocolSettingsReader(final SettingsStorage settingsStorage) {
        this.settingsStorage = settingsStorage;
    }

    @Override
    public VpnProfileBase getProfile(final int id) {
        // Absent keys fall back to defaults ("" and false), so an index without EAP keys still
        // yields an EapSettings rather than null.
        return new EapSettings(settingsStorage.getValue(VpnSettingsKeys.key("EapHostSuffix", id)).getString().or(""),
                settingsStorage.getValue(VpnSettingsKeys.key("EapValidate", id)).getBoolean().or(false));
    }
}
