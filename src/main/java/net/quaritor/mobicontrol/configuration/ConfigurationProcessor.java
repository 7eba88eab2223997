/*
 * Implementations throw ConfigurationException, naming the feature, when applying fails.
 */
package net.quaritor.mobicontrol.configuration;

/**
 * Applies a feature's configuration, as the server stored it in the settings.
 */
public interface ConfigurationProcessor {
    void apply() throws ConfigurationException;
}
