/*
 * Guice module, active only on Google managed-profile and managed-device models. On top of the
 * base VPN bindings, it binds the VpnSettings singleton and registers NetMotion handlers under
 * protocol key "J".
 */
package net.quaritor.mobicontrol.vpn;

import com.google.inject.Singleton;

import net.quaritor.mobicontrol.agent.DeviceModel;
import net.quaritor.mobicontrol.agent.Vendor;
import net.quaritor.mobicontrol.module.DeviceModelFilter;
import net.quaritor.mobicontrol.module.FeatureModule;
import net.quaritor.mobicontrol.module.VendorFilter;
import net.quaritor.mobicontrol.vpn.reader.DefaultClientSettingsReader;
import net.quaritor.mobicontrol.vpn.reader.NetMotionProtocolSettingsReader;

/**
 * Feature mapping for the NetMotion VPN
 */
@DeviceModelFilter(value = {DeviceModel.AFW_MANAGED_PROFILE, DeviceModel.AFW_MANAGED_DEVICE})
@VendorFilter(value = Vendor.GOOGLE)
@FeatureModule(value = "vpn")
public class VpnModule extends BaseVpnModule {

    @Override
    protected void configure() {
        super.configure();
        bind(VpnSettings.class).in(Singleton.class);
        // The policy manager is keyed by the default client type combined with protocol "J". A
        // profile with another client type or protocol will not reach NetMotionPolicyManager.
        getVpnPolicyManagerBinder().addBinding(VpnBindingKey.create(DefaultClientSettingsReader.CLIENT_TYPE, "J")).to(NetMotionPolicyManager.class).in(Singleton.class);
        // The protocol settings reader uses the same "J" key.
        getVpnProtocolSettingsReaderBinder().addBinding("J").to(NetMotionProtocolSettingsReader.class).in(Singleton.class);
    }
}
