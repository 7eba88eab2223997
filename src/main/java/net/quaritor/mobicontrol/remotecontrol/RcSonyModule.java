package net.quaritor.mobicontrol.remotecontrol;

import com.google.inject.AbstractModule;

/**
 * Remote-control module; its bindings come with the remote-control screen engine.
 */
public class RcSonyModule extends AbstractModule {
    @Override
    protected void configure() {
    }
}
