package net.quaritor.mobicontrol.settingscontrol;

/**
 * Secure settings for the privileged (Plus) agent on Motorola/Zebra devices.
 */
public class PlusMdm22SecureSettingsManager implements SecureSettingsManager {
}
