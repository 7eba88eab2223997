/*
 * Chooses between a no-op ApplicationStrictMode and one that turns on every StrictMode check with
 * log-only penalties, so violations are logged and never crash the app.
 */
package net.quaritor.mobicontrol.bootstrap;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.os.Build;
import android.os.StrictMode;

/**
 * Strict mode exists from Gingerbread on, and is switched on only for a debuggable build.
 */
public final class StrictModeFactory {
    private StrictModeFactory() {
    }

    public static ApplicationStrictMode create(final Context context, final int sdkVersion) {
        // FLAG_DEBUGGABLE is read from the running app's own ApplicationInfo and the level from
        // sdkVersion; both must pass for the real policy.
        final boolean debuggable = (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
        if (!debuggable || sdkVersion < Build.VERSION_CODES.GINGERBREAD) {
            return new ApplicationStrictMode() {
                @Override
                public void enable() {
                }
            };
        }
        return new ApplicationStrictMode() {
            @Override
            public void enable() {
                // detectAll covers every thread and VM check, and penaltyLog only logs each
                // violation.
                StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder().detectAll().penaltyLog().build());
                StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder().detectAll().penaltyLog().build());
            }
        };
    }
}
