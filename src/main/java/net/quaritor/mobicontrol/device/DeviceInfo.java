/*
 * Static pass-through to Build.MANUFACTURER and Build.MODEL; the private constructor keeps the
 * class from being instantiated.
 */
package net.quaritor.mobicontrol.device;

import android.os.Build;

/**
 * The device's manufacturer and model, as the system reports them.
 */
public final class DeviceInfo {
    private DeviceInfo() {
    }

    public static String getManufacturer() {
        return Build.MANUFACTURER;
    }

    public static String getModel() {
        return Build.MODEL;
    }
}
