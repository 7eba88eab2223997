/*
 * Guice base module for blacklisting by polling. It binds the storage, the processor and
 * ManualBlacklistChecker as the handler, all as singletons. Subclasses override the two hooks to
 * swap the storage or the processor.
 */
package net.quaritor.mobicontrol.appcontrol.blacklist.manual;

import javax.inject.Singleton;

import net.quaritor.mobicontrol.module.BindingModule;

/**
 * Blacklisting by polling the app in front; subclasses bind the manager, and may choose another
 * storage and processor.
 */
public abstract class BaseTimerManualBlacklistModule extends BindingModule {
    @Override
    protected void configure() {
        // The hooks run inside configure, so an override replaces the default binding rather than
        // adding a second one.
        bindManualBlacklistStorage();
        bindManualBlacklistProcessor();
        bind(ManualBlacklistHandler.class).to(ManualBlacklistChecker.class).in(Singleton.class);
    }

    protected void bindManualBlacklistStorage() {
        bind(ManualBlacklistStorage.class).to(TimerPollingManualBlacklistStorage.class).in(Singleton.class);
    }

    protected void bindManualBlacklistProcessor() {
        bind(ManualBlacklistProcessor.class).to(TimerPollingManualBlacklistProcessor.class).in(Singleton.class);
    }
}
