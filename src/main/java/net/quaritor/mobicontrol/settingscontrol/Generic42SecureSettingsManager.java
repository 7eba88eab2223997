package net.quaritor.mobicontrol.settingscontrol;

/**
 * Secure settings from Android 4.2, where many moved to the global table.
 */
public class Generic42SecureSettingsManager implements SecureSettingsManager {
}
