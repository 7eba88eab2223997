/*
 * Overrides the manager binding again for API level 23 and later. The observer binding is
 * inherited through SecureSettingsApi17Module and the base module, and the inherited configure
 * calls this override, so this module binds SecureSettingsManager only to
 * Generic60SecureSettingsManager.
 */
package net.quaritor.mobicontrol.settings;

import android.os.Build.VERSION_CODES;

import net.quaritor.mobicontrol.module.ApiLevelFilter;
import net.quaritor.mobicontrol.module.EagerBinding;
import net.quaritor.mobicontrol.module.FeatureModule;
import net.quaritor.mobicontrol.settingscontrol.Generic60SecureSettingsManager;
import net.quaritor.mobicontrol.settingscontrol.SecureSettingsManager;

/**
 * Module for secure settings control that require Android 6.0 (API level 23)
 */
@EagerBinding(value = true)
@FeatureModule("secure-settings")
@ApiLevelFilter(min = VERSION_CODES.M)
public class SecureSettingsApi23Module extends SecureSettingsApi17Module {

    @Override
    protected void bindSecureSettingsManager() {
        bind(SecureSettingsManager.class).to(Generic60SecureSettingsManager.class);
    }
}
