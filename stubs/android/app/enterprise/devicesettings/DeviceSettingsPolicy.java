// Stand-in for Samsung Knox's DeviceSettingsPolicy (device service): one instance per process.
package android.app.enterprise.devicesettings;

import android.content.Context;

public class DeviceSettingsPolicy {
    private static DeviceSettingsPolicy instance;

    public static synchronized DeviceSettingsPolicy getInstance(Context context) {
        if (instance == null) {
            instance = new DeviceSettingsPolicy();
        }
        return instance;
    }
}
