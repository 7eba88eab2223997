// Stand-in for the Motorola/Zebra EMDK settings service on the device: it keeps the state it is
// told (locale, time, time zone, shortcuts, background data, backlight, location providers) and
// answers from it; it mounts, unmounts and erases the device's SD card through the device's storage
// (mount) service.
package com.motorolasolutions.emdk.proxyframework;

import android.content.Intent;
import android.os.Environment;
import android.os.RemoteException;
import android.os.storage.DeviceMountService;
import android.os.storage.StorageResultCode;

import java.util.HashMap;
import java.util.Map;

public class DeviceSettingsService extends ISettingsService.Stub {
    private String locale = "en_US";
    private long time;
    private String timeZone;
    private final Map<Character, Intent> shortcuts = new HashMap<>();
    private final Map<String, Boolean> locationProviders = new HashMap<>();
    private boolean backgroundData;
    private int backlightBrightness;
    private final DeviceMountService mountService;
    private final String sdCard;

    public DeviceSettingsService(final DeviceMountService mountService, final String sdCard) {
        this.mountService = mountService;
        this.sdCard = sdCard;
    }

    @Override
    public String getCurrentLocale() {
        return locale;
    }

    @Override
    public boolean setCurrentLocale(final String newLocale) {
        locale = newLocale;
        return true;
    }

    @Override
    public boolean mountSDCard() throws RemoteException {
        return !isSdCardMounted() && mountService.mountVolume(sdCard) == StorageResultCode.OperationSucceeded;
    }

    @Override
    public boolean unMountSDCard() throws RemoteException {
        return isSdCardMounted() && mountService.unmountVolume(sdCard, false, false) == StorageResultCode.OperationSucceeded;
    }

    /** The card is erased only while it is unmounted. */
    @Override
    public boolean eraseSDCard() {
        return mountService.formatVolume(sdCard) == StorageResultCode.OperationSucceeded;
    }

    private boolean isSdCardMounted() {
        return Environment.MEDIA_MOUNTED.equals(mountService.getVolumeState(sdCard));
    }

    @Override
    public void setTime(final long timeMillis) {
        time = timeMillis;
    }

    @Override
    public void setTimeZone(final String newTimeZone) {
        timeZone = newTimeZone;
    }

    @Override
    public void updateShortcut(final char shortcut, final Intent intent) {
        shortcuts.put(shortcut, intent);
    }

    @Override
    public void clearShortcut(final char shortcut) {
        shortcuts.remove(shortcut);
    }

    @Override
    public void setBackgroundDataSetting(final boolean enabled) {
        backgroundData = enabled;
    }

    @Override
    public void setBacklightBrightness(final int brightness) {
        backlightBrightness = brightness;
    }

    @Override
    public void setLocationProviderEnabled(final String provider, final boolean enabled) {
        locationProviders.put(provider, enabled);
    }

    @Override
    public String toString() {
        return "DeviceSettingsService{locale=" + locale + ", time=" + time + ", timeZone=" + timeZone
                + ", shortcuts=" + shortcuts.keySet() + ", backgroundData=" + backgroundData
                + ", backlight=" + backlightBrightness + ", locationProviders=" + locationProviders
                + ", sdCard=" + mountService.getVolumeState(sdCard) + '}';
    }
}
