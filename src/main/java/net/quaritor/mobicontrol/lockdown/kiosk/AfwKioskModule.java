/*
 * Adds the kiosk command to the shared apply-command map under the key "lockdown", and only for
 * the device models the filter names.
 */
package net.quaritor.mobicontrol.lockdown.kiosk;

import com.google.inject.Singleton;

import net.quaritor.mobicontrol.agent.DeviceModel;
import net.quaritor.mobicontrol.module.BindingModule;
import net.quaritor.mobicontrol.module.DeviceModelFilter;
import net.quaritor.mobicontrol.module.FeatureModule;

/**
 * The kiosk of Android-for-Work devices: "apply lockdown" shows or removes its floating button.
 */
@FeatureModule("kiosk")
@DeviceModelFilter({DeviceModel.AFW_MANAGED_DEVICE, DeviceModel.AFW_MANAGED_PROFILE})
public class AfwKioskModule extends BindingModule {
    @Override
    protected void configure() {
        // Singleton scope keeps one command, and so one admin-mode receiver, per injector.
        getApplyCommandBinder().addBinding("lockdown").to(AfwKioskCommand.class).in(Singleton.class);
    }
}
