/*
 * An injectable holder of the Logger that BasePolicy uses to report failed apply and rollback
 * calls.
 */
package net.quaritor.mobicontrol.policy;

import com.google.inject.Inject;

import net.quaritor.mobicontrol.logging.Logger;

/**
 * What the policies share: the log they report their failures to.
 */
public class PolicyContext {
    private final Logger logger;

    @Inject
    public PolicyContext(final Logger logger) {
        this.logger = logger;
    }

    public Logger getLogger() {
        return logger;
    }
}
