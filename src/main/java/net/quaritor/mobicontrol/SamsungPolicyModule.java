/*
 * Binds Samsung enterprise policy objects as fixed instances. configurePolicies takes the
 * date-time, email and application policies from the EnterpriseDeviceManager it receives.
 * configure keeps the core module's bindings and then adds KioskMode for the module's context.
 */
package net.quaritor.mobicontrol;

import android.app.enterprise.ApplicationPolicy;
import android.app.enterprise.DateTimePolicy;
import android.app.enterprise.EmailPolicy;
import android.app.enterprise.EnterpriseDeviceManager;
import android.app.enterprise.kioskmode.KioskMode;
import android.content.Context;

import net.quaritor.mobicontrol.agent.DeviceModel;
import net.quaritor.mobicontrol.agent.Vendor;
import net.quaritor.mobicontrol.module.DeviceModelFilter;
import net.quaritor.mobicontrol.module.FeatureModule;
import net.quaritor.mobicontrol.module.VendorFilter;

import org.jetbrains.annotations.NotNull;

/**
 * Chosen for Samsung devices of models SAMSUNG_MDM2 to SAMSUNG_MDM3. Subclasses narrow the model
 * filter but keep every binding added here and in their own parents.
 */
@FeatureModule("samsung-core")
@DeviceModelFilter({DeviceModel.SAMSUNG_MDM2, DeviceModel.SAMSUNG_MDM21, DeviceModel.SAMSUNG_MDM3})
@VendorFilter(Vendor.SAMSUNG)
public class SamsungPolicyModule extends AndroidEnterpriseCoreModule {

    public SamsungPolicyModule(@NotNull Context context) {
        super(context);
    }

    @Override
    protected void configurePolicies(EnterpriseDeviceManager enterpriseDeviceManager) {
        // Each policy is fetched once and bound as that same instance for the injector's lifetime;
        // a subclass that overrides configurePolicies without calling super drops these three
        // bindings.
        bind(DateTimePolicy.class).toInstance(enterpriseDeviceManager.getDateTimePolicy());
        bind(EmailPolicy.class).toInstance(enterpriseDeviceManager.getEmailPolicy());
        bind(ApplicationPolicy.class).toInstance(enterpriseDeviceManager.getApplicationPolicy());

    }

    @Override
    protected void configure() {
        // Calling super first keeps the core bindings; if any other module in the same injector
        // also binds KioskMode, Guice rejects the duplicate when the injector is created.
        super.configure();
        bind(KioskMode.class).toInstance(KioskMode.getInstance(getContext()));
    }
}
