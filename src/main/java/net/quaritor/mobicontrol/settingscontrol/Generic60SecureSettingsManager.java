package net.quaritor.mobicontrol.settingscontrol;

/**
 * Secure settings from Android 6.0.
 */
public class Generic60SecureSettingsManager implements SecureSettingsManager {
}
