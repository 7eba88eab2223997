/*
 * A checked exception that names the feature whose configuration failed, along with the message
 * and an optional cause.
 */
package net.quaritor.mobicontrol.configuration;

/**
 * A feature's configuration could not be applied.
 */
public class ConfigurationException extends Exception {
    /**
     * Set by both constructors and never changed afterwards.
     */
    private final String feature;

    public ConfigurationException(final String feature, final String message) {
        super(message);
        this.feature = feature;
    }

    public ConfigurationException(final String feature, final String message, final Throwable cause) {
        super(message, cause);
        this.feature = feature;
    }

    public String getFeature() {
        return feature;
    }
}
