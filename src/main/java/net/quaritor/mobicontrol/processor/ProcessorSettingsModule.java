/*
 * A Guice module that makes one ProcessorSettings object, built before the injector exists,
 * injectable.
 */
package net.quaritor.mobicontrol.processor;

import com.google.inject.AbstractModule;

public class ProcessorSettingsModule extends AbstractModule {
    private final ProcessorSettings processorSettings;

    public ProcessorSettingsModule(final ProcessorSettings processorSettings) {
        this.processorSettings = processorSettings;
    }

    @Override
    protected void configure() {
        // toInstance binds that exact object, so every injection point receives the same settings.
        bind(ProcessorSettings.class).toInstance(processorSettings);
    }
}
