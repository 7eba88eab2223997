package net.quaritor.mobicontrol.appcontrol.blacklist.manual;

import android.os.Build;

import javax.inject.Singleton;

import net.quaritor.mobicontrol.module.ApiLevelFilter;
import net.quaritor.mobicontrol.module.FeatureModule;

/**
 * From Lollipop on: force-polling profiles are enforced by polling, with the foreground app read
 * from usage events.
 */
@FeatureModule("manual-blacklist")
@ApiLevelFilter(min = Build.VERSION_CODES.LOLLIPOP)
public class LpPollingTimerManualBlacklistModule extends BaseTimerManualBlacklistModule {
    @Override
    protected void configure() {
        super.configure();
        bind(ManualBlacklistManager.class).to(Plus50TimerPollingManualBlacklistManager.class).in(Singleton.class);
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
