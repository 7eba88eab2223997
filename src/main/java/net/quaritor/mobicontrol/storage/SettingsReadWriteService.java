/*
 * Holds no state and has no methods; the injector builds it through the empty constructor.
 */
package net.quaritor.mobicontrol.storage;

import com.google.inject.Inject;

/**
 * Reads and writes the agent's settings for the features that keep state in them.
 */
public class SettingsReadWriteService {
    @Inject
    public SettingsReadWriteService() {
    }
}
