/*
 * Receives settings-storage failures and writes one fixed error line through the shared logger. As
 * a singleton, every caller reports through the same instance.
 */
package net.quaritor.mobicontrol;

import com.google.inject.Inject;
import com.google.inject.Singleton;

import net.quaritor.mobicontrol.logging.Logger;

/**
 * Told when the settings database fails; the failure is logged for the administrator.
 */
@Singleton
public class StorageErrorHandler {
    private final Logger logger;

    @Inject
    public StorageErrorHandler(final Logger logger) {
        this.logger = logger;
    }

    public void handleError() {
        logger.error("[StorageErrorHandler][handleError] - settings storage failed");
    }
}
