/*
 * Enumerates the remote-control back-ends; each static method is a named shortcut that returns one
 * constant, and defaultType returns NONE.
 */
package net.quaritor.mobicontrol.remotecontrol;

/**
 * The remote-control back-ends; NONE is the default.
 */
public enum RcModuleType {
    NONE,
    SAMSUNG_RC_V1,
    ANDROID_RC_PLUS,
    VIRTUAL_DISPLAY,
    ANDROID_MEDIA_PROJECTION,
    SONY_DEVICE_CONTROL;

    /**
     * Each factory method returns a fixed constant and performs no lookup.
     */
    public static RcModuleType sony() {
        return SONY_DEVICE_CONTROL;
    }

    public static RcModuleType mediaProjection() {
        return ANDROID_MEDIA_PROJECTION;
    }

    public static RcModuleType samsung() {
        return SAMSUNG_RC_V1;
    }

    public static RcModuleType androidRcPlus() {
        return ANDROID_RC_PLUS;
    }

    public static RcModuleType virtualDisplay() {
        return VIRTUAL_DISPLAY;
    }

    public static RcModuleType defaultType() {
        return NONE;
    }
}
