/*
 * Binds SettingsStorage to the database-backed provider and ContextSettingsStorage to the
 * context-backed provider, each as a singleton, so each provider's get runs once per injector and
 * every injection receives that one storage.
 */
package net.quaritor.mobicontrol.settings;

import com.google.inject.AbstractModule;
import com.google.inject.Singleton;

import net.quaritor.mobicontrol.module.EagerBinding;
import net.quaritor.mobicontrol.module.FeatureModule;
import net.quaritor.mobicontrol.util.ContextSettingsStorage;

/**
 * Guice module for settings.
 */
@EagerBinding(value = true)
@FeatureModule("settings")
public class SettingsModule extends AbstractModule {

    @Override
    protected void configure() {
        bind(SettingsStorage.class).toProvider(DatabaseSettingsStorageProvider.class).in(Singleton.class);
        bind(ContextSettingsStorage.class).toProvider(ContextSettingsStorageProvider.class).in(Singleton.class);
    }
}
