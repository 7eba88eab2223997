/*
 * Reads and writes one setting, DeviceId in section AccountState, through SettingsStorage, so the
 * value persists with the other agent settings.
 */
package net.quaritor.mobicontrol.email.exchange.configuration;

import com.google.common.base.Optional;
import com.google.inject.Inject;

import net.quaritor.mobicontrol.settings.SectionName;
import net.quaritor.mobicontrol.settings.SettingValue;
import net.quaritor.mobicontrol.settings.SettingsStorage;

/**
 * The device id the Exchange server knows this device by, kept in the settings.
 */
public class DeviceIdStore {
    private static final SectionName DEVICE_ID = SectionName.of("AccountState", "DeviceId");

    private final SettingsStorage settingsStorage;

    @Inject
    public DeviceIdStore(final SettingsStorage settingsStorage) {
        this.settingsStorage = settingsStorage;
    }

    public Optional<String> getDeviceId() {
        // Returns an Optional, so callers must cope with no id having been stored.
        return settingsStorage.getValue(DEVICE_ID).getString();
    }

    public void setDeviceId(final String deviceId) {
        // Overwrites any earlier id in place.
        settingsStorage.setValue(DEVICE_ID, SettingValue.of(deviceId));
    }
}
