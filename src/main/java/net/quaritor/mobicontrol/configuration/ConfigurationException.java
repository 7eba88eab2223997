package net.quaritor.mobicontrol.configuration;

/**
 * A configuration the server sent could not be applied; names the feature it is for.
 */
public class ConfigurationException extends Exception {
    private final String feature;

    public ConfigurationException(final String feature, final String message) {
        this(feature, message, null);
    }

    public ConfigurationException(final String feature, final String message, final Throwable cause) {
        super(message, cause);
        this.feature = feature;
    }

    public String getFeature() {
        return feature;
    }
}
