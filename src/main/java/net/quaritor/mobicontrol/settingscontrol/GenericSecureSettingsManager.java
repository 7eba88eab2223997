package net.quaritor.mobicontrol.settingscontrol;

/**
 * Secure settings on devices before Android 4.2.
 */
public class GenericSecureSettingsManager implements SecureSettingsManager {
}
