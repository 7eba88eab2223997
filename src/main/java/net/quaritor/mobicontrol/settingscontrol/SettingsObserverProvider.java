package net.quaritor.mobicontrol.settingscontrol;

/**
 * One per injector: gives the observers of the device's settings.
 */
public class SettingsObserverProvider {
}
