/*
 * Guice module for Samsung devices of model SAMSUNG_MDM5. It keeps every binding of
 * SamsungLicenseModule and its parents, then binds DeviceSettingsPolicy to the instance obtained
 * for the module's context.
 */
package net.quaritor.mobicontrol;

import android.app.enterprise.devicesettings.DeviceSettingsPolicy;
import android.content.Context;

import net.quaritor.mobicontrol.agent.DeviceModel;
import net.quaritor.mobicontrol.agent.Vendor;
import net.quaritor.mobicontrol.module.DeviceModelFilter;
import net.quaritor.mobicontrol.module.FeatureModule;
import net.quaritor.mobicontrol.module.VendorFilter;

import org.jetbrains.annotations.NotNull;

@FeatureModule("samsung-core")
@DeviceModelFilter(DeviceModel.SAMSUNG_MDM5)
@VendorFilter(Vendor.SAMSUNG)
public class SamsungDeviceSettingsModule extends SamsungLicenseModule {

    public SamsungDeviceSettingsModule(@NotNull Context context) {
        super(context);
    }

    @Override
    protected void configure() {
        // Parent bindings are registered first, and this one is added on top of them.
        super.configure();
        bind(DeviceSettingsPolicy.class).toInstance(DeviceSettingsPolicy.getInstance(getContext()));
    }
}
