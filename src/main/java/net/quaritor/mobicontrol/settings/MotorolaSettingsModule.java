/*
 * Binds the Motorola/Zebra settings pieces: one shared settings service, the locale listener as
 * the locale change handler, and the sdcard script command under its name.
 */
package net.quaritor.mobicontrol.settings;

import com.google.inject.Singleton;

import net.quaritor.mobicontrol.agent.Vendor;
import net.quaritor.mobicontrol.locale.LocaleChangeHandler;
import net.quaritor.mobicontrol.module.BindingModule;
import net.quaritor.mobicontrol.module.FeatureModule;
import net.quaritor.mobicontrol.module.ScriptModuleAnnotation;
import net.quaritor.mobicontrol.module.VendorFilter;

/**
 * Device settings through the Motorola/Zebra EMDK settings service: locale changes and the
 * "sdcard" script command.
 */
@FeatureModule("motorola-settings")
@VendorFilter({Vendor.MOTOROLA, Vendor.ZEBRA})
@ScriptModuleAnnotation
public class MotorolaSettingsModule extends BindingModule {
    @Override
    protected void configure() {
        bind(MotorolaSettingsService.class).in(Singleton.class);
        bind(LocaleChangeHandler.class).to(LocaleChangeListener.class);
        // Adds the command to the injector's script command map, keyed by SD_CARD_NAME.
        getScriptCommandBinder().addBinding(MotorolaSdCardCommand.SD_CARD_NAME).to(MotorolaSdCardCommand.class);
    }
}
