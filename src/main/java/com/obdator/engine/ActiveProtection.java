/*
 * Static checks of device settings. One combines two stored preferences; the others read system
 * settings and treat the value 0 as the safe state.
 */
package com.obdator.engine;

import android.content.Context;
import android.provider.Settings;

import com.obdator.engine.common.PreferenceStore;

/**
 * Checks of the device settings that active protection watches.
 */
final class ActiveProtection {

    private ActiveProtection() {
    }

    /** Secure browsing is on when both it and the active protection master switch are */
    static boolean getSecureWebBrowsingEnabled(Context context) {
        // Both preferences must be true. The master switch is read first, and the second
        // preference is read only when it is on.
        return PreferenceStore.getBoolean(context, "PREF_ACTIVE_PROTECTION_MASTER_SWITCH")
                && PreferenceStore.getBoolean(context, "PREF_SECURE_WEB_BROWSING_ENABLED");
    }

    /** Safe when installing apps from unknown sources is off */
    @SuppressWarnings("deprecation")
    static boolean isUnknownSourcesSettingInSafeState(Context context) {
        // A missing setting reads as the default 0 and so counts as safe.
        return Settings.Secure.getInt(context.getContentResolver(), Settings.Secure.INSTALL_NON_MARKET_APPS, 0) == 0;
    }

    /** Safe when USB debugging is off */
    static boolean isUsbDebuggingSettingInSafeState(Context context) {
        // Likewise, a missing ADB_ENABLED counts as off.
        return Settings.Global.getInt(context.getContentResolver(), Settings.Global.ADB_ENABLED, 0) == 0;
    }
}
