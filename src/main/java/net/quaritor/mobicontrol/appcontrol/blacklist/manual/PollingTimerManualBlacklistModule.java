/*
 * Binds ManualBlacklistManager to the timer-polling manager as a singleton, on top of the base
 * module's bindings.
 */
package net.quaritor.mobicontrol.appcontrol.blacklist.manual;

import javax.inject.Singleton;

import net.quaritor.mobicontrol.module.FeatureModule;

@FeatureModule("manual-blacklist")
public class PollingTimerManualBlacklistModule extends BaseTimerManualBlacklistModule {
    @Override
    protected void configure() {
        // The base bindings are applied first, then the manager binding is added.
        super.configure();
        bind(ManualBlacklistManager.class).to(TimerPollingManualBlacklistManager.class).in(Singleton.class);
    }
}
