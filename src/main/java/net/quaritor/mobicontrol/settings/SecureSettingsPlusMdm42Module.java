/*
 * Same vendor-limited module, narrowed to API level 17 and later, binding SecureSettingsManager to
 * a singleton PlusMdm42SecureSettingsManager instead of the 2.2 one. Because it extends
 * SecureSettingsPlusMdm22Module and overrides only bindSecureSettingsManager, the base configure
 * still adds the singleton SettingsObserverProvider binding.
 */
package net.quaritor.mobicontrol.settings;

import com.google.inject.Singleton;

import net.quaritor.mobicontrol.module.ApiLevelFilter;
import net.quaritor.mobicontrol.agent.Vendor;
import net.quaritor.mobicontrol.module.FeatureModule;
import net.quaritor.mobicontrol.module.ScriptModuleAnnotation;
import net.quaritor.mobicontrol.module.VendorFilter;
import net.quaritor.mobicontrol.settingscontrol.PlusMdm42SecureSettingsManager;
import net.quaritor.mobicontrol.settingscontrol.SecureSettingsManager;

/**
 * Secure settings management binding for the Plus MDM 4.2 settings manager on API level 17+.
 */
@ScriptModuleAnnotation
@VendorFilter({Vendor.MOTOROLA, Vendor.ZEBRA})
@ApiLevelFilter(min = android.os.Build.VERSION_CODES.JELLY_BEAN_MR1)
@FeatureModule(value = "secure-settings")
public class SecureSettingsPlusMdm42Module extends SecureSettingsPlusMdm22Module {

    @Override
    protected void bindSecureSettingsManager() {
        bind(SecureSettingsManager.class).to(PlusMdm42SecureSettingsManager.class).in(Singleton.class);
    }
}
