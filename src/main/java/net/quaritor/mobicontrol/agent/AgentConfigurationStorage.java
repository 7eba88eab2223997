/*
 * Stores and restores the device profile in a private shared-preferences file, with one key per
 * field and each enum kept by its constant name. Reading never needs an earlier write: a missing
 * key falls back to a generic vendor and model, the running SDK level, or no remote control.
 */
package net.quaritor.mobicontrol.agent;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import net.quaritor.mobicontrol.remotecontrol.RcModuleType;

/**
 * Keeps the device profile. Until one is stored, the device is a generic one at the running SDK
 * level without remote control.
 */
public class AgentConfigurationStorage {
    private static final String PREFERENCES = "agent_configuration";
    private static final String VENDOR = "vendor";
    private static final String MODEL = "model";
    private static final String SDK = "sdk";
    private static final String RC_TYPE = "rc_type";

    private final SharedPreferences preferences;

    public AgentConfigurationStorage(final Context context) {
        preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }

    public DeviceConfiguration getConfiguration() {
        // Enums are resolved by name, so a stored name that matches no constant makes valueOf
        // throw IllegalArgumentException.
        return new DeviceConfiguration(
                Vendor.valueOf(preferences.getString(VENDOR, Vendor.GENERIC.name())),
                DeviceModel.valueOf(preferences.getString(MODEL, DeviceModel.GENERIC.name())),
                preferences.getInt(SDK, Build.VERSION.SDK_INT),
                RcModuleType.valueOf(preferences.getString(RC_TYPE, RcModuleType.NONE.name())));
    }

    public void setConfiguration(final DeviceConfiguration configuration) {
        // All four keys go in one edit, and commit writes them before it returns.
        preferences.edit()
                .putString(VENDOR, configuration.getVendor().name())
                .putString(MODEL, configuration.getDeviceModel().name())
                .putInt(SDK, configuration.getSdkVersion())
                .putString(RC_TYPE, configuration.getRcType().name())
                .commit();
    }
}
