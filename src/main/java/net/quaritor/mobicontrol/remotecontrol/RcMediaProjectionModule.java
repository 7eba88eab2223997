/*
 * A Guice module whose only work is installing ScreenEngineModule and its singleton
 * NativeScreenEngineWrapper provider.
 */
package net.quaritor.mobicontrol.remotecontrol;

import com.google.inject.AbstractModule;

/**
 * Remote-control module: binds the screen engine over the device's screen-capture manager.
 */
public class RcMediaProjectionModule extends AbstractModule {
    @Override
    protected void configure() {
        install(new ScreenEngineModule());
    }
}
