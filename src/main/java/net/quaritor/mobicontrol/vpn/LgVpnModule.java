/*
 * Guice module for the listed LG models that, on top of VpnModule's bindings, routes both the
 * enable-setting and profile-data types of the default client to LgVpnProfileProvider and reads
 * both types with VpnProfileDataReader.
 */
package net.quaritor.mobicontrol.vpn;

import com.google.inject.Singleton;

import net.quaritor.mobicontrol.agent.DeviceModel;
import net.quaritor.mobicontrol.agent.Vendor;
import net.quaritor.mobicontrol.module.DeviceModelFilter;
import net.quaritor.mobicontrol.module.FeatureModule;
import net.quaritor.mobicontrol.module.VendorFilter;
import net.quaritor.mobicontrol.vpn.reader.DefaultClientSettingsReader;
import net.quaritor.mobicontrol.vpn.reader.VpnProfileDataReader;

/**
 * Applies only to LG devices of the listed models.
 */
@DeviceModelFilter({DeviceModel.LG_MDM1, DeviceModel.LG_MDM2,
        DeviceModel.LG_MDM23, DeviceModel.LG_MDM31})
@VendorFilter(Vendor.LG)
@FeatureModule("vpn")
public class LgVpnModule extends VpnModule
{
    @Override
    protected void configure() {
        // Base bindings go in first; the map binders used below are reached through methods of the
        // base class.
        super.configure();
        // The provider is a singleton class, so the plain binding and keys ("D", "P") and ("D",
        // "L") share one provider instance; its profiles are read by the profile data reader.
        bind(ProfileProvider.class).to(LgVpnProfileProvider.class).in(Singleton.class);
        getVpnPolicyManagerBinder().addBinding(VpnBindingKey.create(DefaultClientSettingsReader.CLIENT_TYPE, EnabledVpnSetting.TYPE_KEY)).to(LgVpnProfileProvider.class);
        getVpnPolicyManagerBinder().addBinding(VpnBindingKey.create(DefaultClientSettingsReader.CLIENT_TYPE, VpnProfileData.TYPE)).to(LgVpnProfileProvider.class);
        // Both protocol reader bindings are unscoped, so each map entry gets a fresh reader
        // instance whenever it is provided.
        getVpnProtocolSettingsReaderBinder().addBinding(EnabledVpnSetting.TYPE_KEY).to(VpnProfileDataReader.class);
        getVpnProtocolSettingsReaderBinder().addBinding(VpnProfileData.TYPE).to(VpnProfileDataReader.class);
    }
}
