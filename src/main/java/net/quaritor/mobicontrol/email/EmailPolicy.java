/*
 * Each operation receives the full configuration map in one call and reports problems as
 * ConfigurationException rather than through a return value.
 */
package net.quaritor.mobicontrol.email;

import java.util.Map;

import net.quaritor.mobicontrol.configuration.ConfigurationException;

/**
 * Applies the e-mail configurations (by id) the server sent, and wipes them.
 */
public interface EmailPolicy {
    void applyPolicy(Map<String, EmailConfig> configs) throws ConfigurationException;

    void onConfigChanged(Map<String, EmailConfig> configs) throws ConfigurationException;

    void wipe(Map<String, EmailConfig> configs) throws ConfigurationException;
}
