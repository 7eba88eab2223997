/*
 * Guice bindings for the mount feature: one shared MountStorage, an SdCardManager supplied by
 * SdCardManagerProvider, and two script commands registered by name. Every binding here is in
 * singleton scope.
 */
package net.quaritor.mobicontrol.sdcard;

import com.google.inject.Singleton;

import net.quaritor.mobicontrol.module.BindingModule;
import net.quaritor.mobicontrol.module.FeatureModule;
import net.quaritor.mobicontrol.module.ScriptModuleAnnotation;
import net.quaritor.mobicontrol.sdcard.command.FormatVolumeCommand;
import net.quaritor.mobicontrol.sdcard.command.ListVolumesCommand;
import net.quaritor.mobicontrol.sdcard.mount.MountStorage;

@FeatureModule("mount")
@ScriptModuleAnnotation
public class MountScriptModule extends BindingModule {

    @Override
    protected void configure() {
        bind(MountStorage.class).in(Singleton.class);
        // The concrete manager comes from SdCardManagerProvider at first injection and is then
        // reused because of the singleton scope.
        bind(SdCardManager.class).toProvider(SdCardManagerProvider.class).in(Singleton.class);

        // The string is the key under which the command is added to the script command map.
        getScriptCommandBinder().addBinding("format_volume")
                .to(FormatVolumeCommand.class)
                .in(Singleton.class);
        getScriptCommandBinder().addBinding("list_volumes")
                .to(ListVolumesCommand.class)
                .in(Singleton.class);
    }
}
