/*
 * Static helpers for the scanner: path exclusion and storage discovery for file walks, symlink
 * detection, and root, debuggable and emulator checks.
 */
package com.obdator.engine;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.os.Build;
import android.os.Environment;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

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
            // Matches the folder itself or anything below it. "/proc" and "/proc/1/maps" are
            // excluded, while "/process" is not, because of the added slash.
            if (path.equals(excluded) || path.startsWith(excluded + "/")) {
                return true;
            }
        }
        return false;
    }

    /** The mounted primary external storage and the secondary storages the system names */
    static List<File> getExternalStorageDirs() {
        List<File> dirs = new ArrayList<>();
        // The primary storage is added only when its state string says it is mounted.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            dirs.add(Environment.getExternalStorageDirectory());
        }
        // Colon-separated list from the environment. Empty parts and entries that are not existing
        // folders are dropped, so "/a::/missing" yields only /a when /a is a folder.
        String secondary = System.getenv("SECONDARY_STORAGE");
        if (secondary != null) {
            for (String dir : secondary.split(":")) {
                if (!dir.isEmpty() && new File(dir).isDirectory()) {
                    dirs.add(new File(dir));
                }
            }
        }
        return dirs;
    }

    static boolean isSymlink(File file) throws IOException {
        File parent = file.getParentFile();
        // Only the parent is resolved first, so a symlinked ancestor folder does not count; the
        // test is whether the last name itself resolves elsewhere. With no parent, the file itself
        // is used.
        File canonicalDir = parent == null ? file : new File(parent.getCanonicalFile(), file.getName());
        // Example: /x/link pointing to /y/file gives canonical /y/file against absolute /x/link,
        // so the result is true.
        return !canonicalDir.getCanonicalFile().equals(canonicalDir.getAbsoluteFile());
    }

    static boolean isRooted() {
        // A build signed with test keys counts as rooted before any file is checked.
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
        // Reads the debuggable flag of this app's own ApplicationInfo, not a device setting.
        return (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }

    static boolean isEmulator() {
        // goldfish and ranchu are the hardware names of the Android emulator; any one of the four
        // tests is enough.
        return Build.FINGERPRINT.startsWith("generic") || Build.FINGERPRINT.contains("emulator")
                || "goldfish".equals(Build.HARDWARE) || "ranchu".equals(Build.HARDWARE);
    }
}
