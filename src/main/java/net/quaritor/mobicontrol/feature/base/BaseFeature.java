/*
 * Holds the Configuration a feature was built with and returns that same instance; the reference
 * never changes.
 */
package net.quaritor.mobicontrol.feature.base;

import net.quaritor.mobicontrol.config.Configuration;

/**
 * A feature and its configuration.
 */
public class BaseFeature {
    private final Configuration configuration;

    public BaseFeature(final Configuration configuration) {
        this.configuration = configuration;
    }

    public Configuration getConfiguration() {
        return configuration;
    }
}
