package com.obdator.engine;

import android.content.Context;
import android.provider.Settings;

/**
 * Checks of the device settings that active protection watches.
 */
final class ActiveProtection {

    private ActiveProtection() {
    }

    /** Safe when installing apps from unknown sources is off */
    @SuppressWarnings("deprecation")
    static boolean isUnknownSourcesSettingInSafeState(Context context) {
        return Settings.Secure.getInt(context.getContentResolver(), Settings.Secure.INSTALL_NON_MARKET_APPS, 0) == 0;
    }

    /** Safe when USB debugging is off */
    static boolean isUsbDebuggingSettingInSafeState(Context context) {
        return Settings.Global.getInt(context.getContentResolver(), Settings.Global.ADB_ENABLED, 0) == 0;
    }
}
