/*
 * Feature module for Lollipop and later. It reuses the polling base but swaps in the Plus50
 * storage and a forced-polling processor. It also binds package-manager launch control and the
 * Plus50 polling manager.
 */
package net.quaritor.mobicontrol.appcontrol.blacklist.manual;

import android.os.Build;

import javax.inject.Singleton;

import net.quaritor.mobicontrol.appcontrol.ApplicationControlManager;
import net.quaritor.mobicontrol.appcontrol.PackageManagerApplicationControlManager;

import net.quaritor.mobicontrol.module.ApiLevelFilter;
import net.quaritor.mobicontrol.module.FeatureModule;

/**
 * From Lollipop on: the privileged agent disables the launch of blacklisted applications through
 * the package manager, and force-polling profiles are also enforced by polling, with the foreground
 * app read from usage events.
 */
@FeatureModule("manual-blacklist")
@ApiLevelFilter(min = Build.VERSION_CODES.LOLLIPOP)
public class LpPollingTimerManualBlacklistModule extends BaseTimerManualBlacklistModule {
    @Override
    protected void configure() {
        // The base configure calls the overridden hooks below, so the storage and processor
        // bindings come from this class.
        super.configure();
        bind(ManualBlacklistManager.class).to(Plus50TimerPollingManualBlacklistManager.class).in(Singleton.class);
        bind(ApplicationControlManager.class).to(PackageManagerApplicationControlManager.class).in(Singleton.class);
        // Eager singleton: Guice creates this processor when the injector is built, even if
        // nothing injects it.
        bind(Plus50ManualBlacklistProcessor.class).asEagerSingleton();
    }

    @Override
    protected void bindManualBlacklistStorage() {
        bind(ManualBlacklistStorage.class).to(Plus50ManualBlacklistStorage.class).in(Singleton.class);
    }

    @Override
    protected void bindManualBlacklistProcessor() {
        bind(ManualBlacklistProcessor.class).to(TimerPollingForcedManualBlacklistProcessor.class).in(Singleton.class);
    }
}
