/*
 * Guice module for the secure-settings feature, filtered to JELLY_BEAN_MR1 or later. It keeps the
 * base module's observer binding but binds SecureSettingsManager to
 * Generic42SecureSettingsManager.
 */
package net.quaritor.mobicontrol.settings;

import android.os.Build.VERSION_CODES;

import net.quaritor.mobicontrol.module.ApiLevelFilter;
import net.quaritor.mobicontrol.module.EagerBinding;
import net.quaritor.mobicontrol.module.FeatureModule;
import net.quaritor.mobicontrol.settingscontrol.Generic42SecureSettingsManager;
import net.quaritor.mobicontrol.settingscontrol.SecureSettingsManager;

@FeatureModule(value = "secure-settings")
@ApiLevelFilter(min = VERSION_CODES.JELLY_BEAN_MR1)
@EagerBinding(value = true)
public class SecureSettingsApi17Module extends SecureSettingsBaseModule {

    @Override
    protected void bindSecureSettingsManager() {
        bind(SecureSettingsManager.class).to(Generic42SecureSettingsManager.class);
    }
}
