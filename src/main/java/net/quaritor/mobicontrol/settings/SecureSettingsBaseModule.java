/*
 * Base Guice module for secure settings. configure first calls the overridable
 * bindSecureSettingsManager, then binds SettingsObserverProvider as a singleton, so subclasses
 * replace only the manager binding. The default binds the generic manager with no scope.
 */
package net.quaritor.mobicontrol.settings;

import com.google.inject.AbstractModule;
import com.google.inject.Singleton;

import net.quaritor.mobicontrol.module.FeatureModule;
import net.quaritor.mobicontrol.settingscontrol.GenericSecureSettingsManager;
import net.quaritor.mobicontrol.settingscontrol.SecureSettingsManager;
import net.quaritor.mobicontrol.settingscontrol.SettingsObserverProvider;

@FeatureModule(value = "secure-settings")
public class SecureSettingsBaseModule extends AbstractModule {

    @Override
    protected void configure() {
        bindSecureSettingsManager();
        bind(SettingsObserverProvider.class).in(Singleton.class);
    }

    protected void bindSecureSettingsManager() {
        bind(SecureSettingsManager.class).to(GenericSecureSettingsManager.class);
    }
}
