/*
 * Another Guice module with an empty configure; installing it contributes no bindings at all.
 */
package net.quaritor.mobicontrol.module;

import com.google.inject.AbstractModule;

/**
 * Remote-control module for devices without remote control: it binds nothing.
 */
public class DisabledRcModule extends AbstractModule {
    @Override
    protected void configure() {
    }
}
