/*
 * Guice module for Samsung devices of models SAMSUNG_MDM4 and SAMSUNG_MDM401. After the policy
 * module's bindings, it binds EnterpriseLicenseManager to the instance obtained for the context,
 * and the device-settings and firewall modules build on it.
 */
package net.quaritor.mobicontrol;

import android.app.enterprise.license.EnterpriseLicenseManager;
import android.content.Context;

import net.quaritor.mobicontrol.agent.DeviceModel;
import net.quaritor.mobicontrol.agent.Vendor;
import net.quaritor.mobicontrol.module.DeviceModelFilter;
import net.quaritor.mobicontrol.module.FeatureModule;
import net.quaritor.mobicontrol.module.VendorFilter;

import org.jetbrains.annotations.NotNull;

@FeatureModule("samsung-core")
@DeviceModelFilter({DeviceModel.SAMSUNG_MDM4, DeviceModel.SAMSUNG_MDM401})
@VendorFilter(Vendor.SAMSUNG)
public class SamsungLicenseModule extends SamsungPolicyModule {

    public SamsungLicenseModule(@NotNull Context context) {
        super(context);
    }

    @Override
    protected void configure() {
        super.configure();
        bind(EnterpriseLicenseManager.class).toInstance(EnterpriseLicenseManager.getInstance(getContext()));
    }
}
