package net.quaritor.mobicontrol.util;

/**
 * Settings kept with the application's context, beside the settings database.
 */
public interface ContextSettingsStorage {
}
