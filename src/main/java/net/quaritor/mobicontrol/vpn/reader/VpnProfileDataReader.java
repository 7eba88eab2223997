/*
 * Reads one profile by index: if the stored Type matches EnabledVpnSetting's type key, it returns
 * only an enabled flag, and otherwise it returns the profile's name and raw data.
 */
package net.quaritor.mobicontrol.vpn.reader;

import com.google.inject.Inject;

import net.quaritor.mobicontrol.settings.SettingsStorage;
import net.quaritor.mobicontrol.vpn.EnabledVpnSetting;
import net.quaritor.mobicontrol.vpn.VpnProfileBase;
import net.quaritor.mobicontrol.vpn.VpnProfileData;

/**
 * Profiles whose settings are their data (Data{i}, type "L" and others), or, for type "P", whether
 * VPN is allowed (Enabled{i}).
 */
public class VpnProfileDataReader implements VpnProtocolSettingsReader {
    private final SettingsStorage settingsStorage;

    @Inject
    public VpnProfileDataReader(final SettingsStorage settingsStorage) {
        this.settingsStorage = settingsStorage;
    }

    @Override
    public VpnProfileBase getProfile(final int id) {
        // The constant is compared against the stored type, which may be null, so an unset Type{i}
        // cannot cause a null dereference and simply takes the data path below.
        if (EnabledVpnSetting.TYPE_KEY.equals(settingsStorage.getValue(VpnSettingsKeys.key("Type", id)).getString().orNull())) {
            // Unlike the other flags read in this package, a missing Enabled value defaults to
            // true, so VPN stays allowed unless the server forbids it.
            return new EnabledVpnSetting(settingsStorage.getValue(VpnSettingsKeys.key("Enabled", id)).getBoolean().or(true));
        }
        final String name = settingsStorage.getValue(VpnSettingsKeys.key("Name", id)).getString().orNull();
        // The name fills two constructor slots and the index is kept with it; a Name or Data key
        // that is unset arrives as null.
        return new VpnProfileData(name, settingsStorage.getValue(VpnSettingsKeys.key("Data", id)).getString().orNull(), id, name);
    }
}
