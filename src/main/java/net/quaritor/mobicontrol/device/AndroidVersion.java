/*
 * Names two Android releases and carries the API level that Build.VERSION_CODES gives each, read
 * back through getVersion.
 */
package net.quaritor.mobicontrol.device;

import android.os.Build;

public enum AndroidVersion {
    ICE_CREAM_SANDWICH(Build.VERSION_CODES.ICE_CREAM_SANDWICH),
    JELLY_BEAN(Build.VERSION_CODES.JELLY_BEAN);

    private final int version;

    AndroidVersion(final int version) {
        this.version = version;
    }

    public int getVersion() {
        return version;
    }
}
