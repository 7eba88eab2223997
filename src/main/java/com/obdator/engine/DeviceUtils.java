package com.obdator.engine;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.os.Build;

import java.io.File;
import java.io.IOException;

/**
 * Device and file system checks of the engine.
 */
final class DeviceUtils {

    private static final String[] EXCLUDED_PATHS = { "/proc", "/sys", "/dev" };
    private static final String[] SU_PATHS = { "/system/bin/su", "/system/xbin/su", "/sbin/su", "/su/bin/su" };

    private DeviceUtils() {
    }

    /** Pseudo file systems are never walked */
    static boolean isExcludedPath(String path) {
        for (String excluded : EXCLUDED_PATHS) {
            if (path.equals(excluded) || path.startsWith(excluded + "/")) {
                return true;
            }
        }
        return false;
    }

    static boolean isSymlink(File file) throws IOException {
        File parent = file.getParentFile();
        File canonicalDir = parent == null ? file : new File(parent.getCanonicalFile(), file.getName());
        return !canonicalDir.getCanonicalFile().equals(canonicalDir.getAbsoluteFile());
    }

    static boolean isRooted() {
        if (Build.TAGS != null && Build.TAGS.contains("test-keys")) {
            return true;
        }
        for (String su : SU_PATHS) {
            if (new File(su).exists()) {
                return true;
            }
        }
        return false;
    }

    static boolean isDebuggable(Context context) {
        return (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }

    static boolean isEmulator() {
        return Build.FINGERPRINT.startsWith("generic") || Build.FINGERPRINT.contains("emulator")
                || "goldfish".equals(Build.HARDWARE) || "ranchu".equals(Build.HARDWARE);
    }
}
