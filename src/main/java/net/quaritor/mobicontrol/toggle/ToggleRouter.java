/*
 * Process-wide entry point for toggle lookups: it delegates to ToggleProvider and logs every
 * toggle found off.
 */
package net.quaritor.mobicontrol.toggle;

import net.quaritor.mobicontrol.logging.Logger;
import net.quaritor.mobicontrol.processor.ProcessorSettings;

/**
 * Routes feature toggle questions to the provider. One router is published per process.
 */
public class ToggleRouter implements ProcessorSettings {
    /**
     * The field is volatile so an instance set on one thread is seen by the others. getInstance
     * gives null until setInstance has been called.
     */
    private static volatile ToggleRouter instance;

    private final Logger logger;
    private final ToggleProvider provider;

    public ToggleRouter(final Logger logger, final ToggleProvider provider) {
        this.logger = logger;
        this.provider = provider;
    }

    public static void setInstance(final ToggleRouter router) {
        instance = router;
    }

    public static ToggleRouter getInstance() {
        return instance;
    }

    public void start() {
        logger.debug("[ToggleRouter][start] - routing feature toggles");
    }

    @Override
    public boolean isEnabled(final String name) {
        // Only off toggles are logged, at info, once per lookup.
        final boolean enabled = provider.isEnabled(name);
        if (!enabled) {
            logger.info("[ToggleRouter][isEnabled] - toggle %s is off", name);
        }
        return enabled;
    }
}
