/*
 * Returns one identifier string for the device. When the settings provider has none, it falls back
 * to a value derived from the package name, so callers never get an empty id.
 */
package com.obdator.engine.util;

import android.content.Context;
import android.provider.Settings;

import java.util.UUID;

/**
 * Device identity for the engine's cloud requests.
 */
public final class DeviceInfo {

    private DeviceInfo() {
    }

    /**
     * @return the Android id of the device, or a name-based UUID of the package when it has none
     */
    public static String getDeviceId(Context context) {
        String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        // isEmpty treats both a null result and an empty string as having no id.
        if (StringHelper.isEmpty(id)) {
            // nameUUIDFromBytes builds a version 3 (MD5-based) UUID, so the same package name
            // always yields the same id; getBytes uses the platform default charset.
            id = UUID.nameUUIDFromBytes(context.getPackageName().getBytes()).toString();
        }
        return id;
    }
}
