/*
 * Guice base module that fixes the storage to Plus50ManualBlacklistStorage, then calls three
 * abstract hooks in a set order: the remaining bindings, the processor, then polling.
 */
package net.quaritor.mobicontrol.appcontrol.blacklist.manual;

import javax.inject.Singleton;

import net.quaritor.mobicontrol.module.BindingModule;

/**
 * Blacklisting by disabling application launch, which records what it blocked; subclasses bind
 * the application control, the processor and the polling for force-polling profiles.
 */
public abstract class EnterpriseBaseManualBlacklistModule extends BindingModule {
    @Override
    protected void configure() {
        bind(ManualBlacklistStorage.class).to(Plus50ManualBlacklistStorage.class).in(Singleton.class);
        // Subclasses must not bind ManualBlacklistStorage again, because Guice rejects a second
        // binding for the same key.
        doConfigure();
        bindManualBlacklistProcessor();
        bindPollingImplementation();
    }

    protected abstract void doConfigure();

    protected abstract void bindManualBlacklistProcessor();

    protected abstract void bindPollingImplementation();
}
