package net.quaritor.mobicontrol.settingscontrol;

/**
 * Secure settings for the privileged (Plus) agent on Motorola/Zebra devices from Android 4.2.
 */
public class PlusMdm42SecureSettingsManager implements SecureSettingsManager {
}
