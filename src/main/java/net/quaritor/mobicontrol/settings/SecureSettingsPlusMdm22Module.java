/*
 * Secure-settings module limited to Motorola and Zebra devices. It binds SecureSettingsManager to
 * PlusMdm22SecureSettingsManager as a singleton, so every injection shares one manager, while the
 * observer binding still comes from the base configure.
 */
package net.quaritor.mobicontrol.settings;

import com.google.inject.Singleton;

import net.quaritor.mobicontrol.agent.Vendor;
import net.quaritor.mobicontrol.module.FeatureModule;
import net.quaritor.mobicontrol.module.ScriptModuleAnnotation;
import net.quaritor.mobicontrol.module.VendorFilter;
import net.quaritor.mobicontrol.settingscontrol.PlusMdm22SecureSettingsManager;
import net.quaritor.mobicontrol.settingscontrol.SecureSettingsManager;

/**
 * Secure settings management binding for the Plus MDM 2.2 settings manager.
 */
@ScriptModuleAnnotation
@VendorFilter({Vendor.MOTOROLA, Vendor.ZEBRA})
@FeatureModule(value = "secure-settings")
public class SecureSettingsPlusMdm22Module extends SecureSettingsBaseModule {

    @Override
    protected void bindSecureSettingsManager() {
        bind(SecureSettingsManager.class).to(PlusMdm22SecureSettingsManager.class).in(Singleton.class);
    }
}
