/*
 * Guice module for Samsung devices of models SAMSUNG_MDM55 and SAMSUNG_MDM57. It extends the
 * device-settings chain with a Firewall binding taken from the enterprise device manager.
 */
package net.quaritor.mobicontrol;

import android.app.enterprise.EnterpriseDeviceManager;
import android.content.Context;

import com.sec.enterprise.firewall.Firewall;

import net.quaritor.mobicontrol.agent.DeviceModel;
import net.quaritor.mobicontrol.agent.Vendor;
import net.quaritor.mobicontrol.module.DeviceModelFilter;
import net.quaritor.mobicontrol.module.FeatureModule;
import net.quaritor.mobicontrol.module.VendorFilter;

import org.jetbrains.annotations.NotNull;

@FeatureModule("samsung-core")
@DeviceModelFilter({DeviceModel.SAMSUNG_MDM55, DeviceModel.SAMSUNG_MDM57})
@VendorFilter(Vendor.SAMSUNG)
public class SamsungFirewallModule extends SamsungDeviceSettingsModule {

    // Stored here for the system-service lookup in configure, although the parent chain reads its
    // own copy through getContext().
    private final Context context;

    public SamsungFirewallModule(@NotNull Context context) {
        super(context);
        this.context = context;
    }

    @Override
    protected void configure() {
        super.configure();
        // The "enterprise_policy" service is cast to EnterpriseDeviceManager, and its Firewall is
        // fetched once during configure and bound as that single instance.
        EnterpriseDeviceManager enterpriseDeviceManager = (EnterpriseDeviceManager) context.getSystemService("enterprise_policy");
        bind(Firewall.class).toInstance(enterpriseDeviceManager.getFirewall());
    }
}
