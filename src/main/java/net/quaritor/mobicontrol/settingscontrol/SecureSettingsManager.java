package net.quaritor.mobicontrol.settingscontrol;

/**
 * Controls the device's secure settings; the secure-settings feature binds the one that fits the
 * device's SDK level and vendor.
 */
public interface SecureSettingsManager {
}
