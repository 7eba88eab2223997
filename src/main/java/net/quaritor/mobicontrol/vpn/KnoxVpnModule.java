/*
 * Guice module that, on top of BaseVpnModule's bindings, swaps in the Knox profile manager and
 * vendor error messages and adds readers and providers to the shared VPN maps. Premium profiles
 * pair the PremiumVpnSettings.TYPE_KEY client reader with the premium protocol reader and
 * KnoxPremiumVpnManager. Generic profiles under the default client go to the AnyConnect manager.
 * The two provider methods give one EnterpriseKnoxManager per injector and take the premium policy
 * from it.
 */
package net.quaritor.mobicontrol.vpn;

import android.content.Context;

import com.google.inject.Provides;
import com.google.inject.Singleton;
import com.sec.enterprise.knox.EnterpriseKnoxManager;
import com.sec.enterprise.knox.EnterprisePremiumVpnPolicy;

import net.quaritor.mobicontrol.agent.DeviceModel;
import net.quaritor.mobicontrol.agent.Vendor;
import net.quaritor.mobicontrol.module.DeviceModelFilter;
import net.quaritor.mobicontrol.module.FeatureModule;
import net.quaritor.mobicontrol.module.VendorFilter;
import net.quaritor.mobicontrol.vpn.reader.DefaultClientSettingsReader;
import net.quaritor.mobicontrol.vpn.reader.VpnProfileDataReader;

/**
 * VPN on Samsung Knox devices: premium (IPsec) connections through Knox ("K", "premium"), the
 * vendor client in Knox containers ("D", "A"), and the clean-up of container profiles.
 */
@FeatureModule("vpn")
@VendorFilter(Vendor.SAMSUNG)
@DeviceModelFilter({DeviceModel.SAMSUNG_KNOX1, DeviceModel.SAMSUNG_KNOX2, DeviceModel.SAMSUNG_KNOX22,
        DeviceModel.SAMSUNG_KNOX23, DeviceModel.SAMSUNG_KNOX24})
public class KnoxVpnModule extends BaseVpnModule {
    public static final String GENERIC_TYPE = "A";

    @Override
    protected void configure() {
        // Runs the base bindings first; the map binders used below are reached through getters
        // inherited from the base class.
        super.configure();
        bind(VpnProfileManager.class).to(KnoxVpnProfileManager.class);
        bind(VpnErrorMessages.class).to(VendorVpnErrorMessages.class);
        // Bound as a singleton so the map entry added below, for the default client and generic
        // type, links to this one shared instance.
        bind(AnyConnectVpnManager.class).in(Singleton.class);
        getVpnClientSettingsReaderBinder().addBinding(PremiumVpnSettings.TYPE_KEY).to(VpnSettingsReader.class).in(Singleton.class);
        getVpnProtocolSettingsReaderBinder().addBinding(PremiumVpnProfile.PREMIUM_TYPE).to(VpnProfileFactory.class).in(Singleton.class);
        getVpnProtocolSettingsReaderBinder().addBinding(GENERIC_TYPE).to(VpnProfileDataReader.class).in(Singleton.class);
        getVpnPolicyManagerBinder().addBinding(VpnBindingKey.create(PremiumVpnSettings.TYPE_KEY, PremiumVpnProfile.PREMIUM_TYPE))
                .to(KnoxPremiumVpnManager.class).in(Singleton.class);
        getVpnPolicyManagerBinder().addBinding(VpnBindingKey.create(DefaultClientSettingsReader.CLIENT_TYPE, GENERIC_TYPE))
                .to(AnyConnectVpnManager.class);
    }

    @Provides
    @Singleton
    EnterpriseKnoxManager provideKnoxManager(final Context context) {
        // Singleton scope means getInstance runs once per injector; the premium policy provider
        // below depends on this instance.
        return EnterpriseKnoxManager.getInstance(context);
    }

    @Provides
    @Singleton
    EnterprisePremiumVpnPolicy providePremiumVpnPolicy(final EnterpriseKnoxManager knoxManager) {
        return knoxManager.getEnterprisePremiumVpnPolicy();
    }
}
