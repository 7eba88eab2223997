/*
 * Turns on a fixed component of the Play Services package through the package manager and turns
 * any runtime failure into an Error for the caller.
 */
package com.google.android.apps.work.dpcsupport;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.util.Log;

import com.google.android.apps.work.dpcsupport.WorkingEnvironmentCallback.Error;

/** Enables Play Services' authenticator for work accounts, which ships disabled. */
class WorkAccountAuthenticatorEnabler {

    static final ComponentName WORK_ACCOUNT_AUTHENTICATOR = new ComponentName(
            "com.google.android.gms",
            "com.google.android.gms.auth.account.WorkAccountAuthenticator");

    private final Context context;

    WorkAccountAuthenticatorEnabler(Context context) {
        this.context = context;
    }

    /** Returns null once the authenticator is enabled, else the error. */
    Error enableWorkAuthenticator() {
        try {
            // DONT_KILL_APP keeps the Play Services process running while the component state
            // changes. A SecurityException, thrown when the app may not change that package's
            // components, is a RuntimeException and is caught below.
            context.getPackageManager().setComponentEnabledSetting(WORK_ACCOUNT_AUTHENTICATOR,
                    PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
            return null;
        } catch (RuntimeException e) {
            Log.e("dpcsupport", "Failed to enable the work account authenticator.", e);
            // The error is returned rather than reported, so the caller decides how to pass it on.
            return Error.FAILED_TO_ENABLE_WORK_AUTHENTICATOR;
        }
    }
}
