/*
 * Builds the bus message for a device configuration change. The class holds only constants and a
 * static factory, so its constructor is private.
 */
package net.quaritor.mobicontrol.configuration;

import android.content.res.Configuration;
import android.os.Bundle;

import net.quaritor.mobicontrol.messagebus.Message;

/**
 * The bus message for a device configuration change; the new configuration is under
 * CONFIGURATION.
 */
public final class ConfigurationMessage {
    public static final String DESTINATION = "net.quaritor.mobicontrol.CONFIGURATION_CHANGED";
    public static final String CONFIGURATION = "configuration";

    private ConfigurationMessage() {
    }

    public static Message fromConfiguration(final Configuration configuration) {
        final Bundle extras = new Bundle();
        // Configuration here is Android's resource configuration, which is Parcelable, not the
        // agent's own settings Configuration class.
        extras.putParcelable(CONFIGURATION, configuration);
        return Message.create(DESTINATION, null, extras);
    }
}
