package com.obdator.engine.info;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

final class PackageUtils {

    /**
     * Check whether a package is marked as a system app. Returns false for all failure cases.
     * @param cxt Context
     * @param packageName Package name to check
     * @return True if packageName indicates a system app
     */
    static boolean isSystemApp(Context cxt, String packageName) {
        try {
            ApplicationInfo ai = cxt.getPackageManager().getPackageInfo(packageName,
                    PackageManager.GET_META_DATA).applicationInfo;
            return (ai.flags & ApplicationInfo.FLAG_SYSTEM) != 0;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }


    /**
     * Get the source file path of an installed app
     * @param cxt Context
     * @param packageName Package name
     * @return Application source directory (path), or empty string
     */
    static String getSourceDir(Context cxt, String packageName) {
        try {
            return cxt.getPackageManager().getPackageInfo(packageName, 0).applicationInfo.sourceDir;
        } catch (PackageManager.NameNotFoundException e) {
        }
        return "";
    }

    /**
     * Try to open a file (such as an APK path), but don't block indefinitely.
     * @param path File path to open
     * @return InputStream or null
     */
    static InputStream openFileWithTimeout(final String path) {
        // A new single-thread executor is created per call. If opening takes over 1000 ms,
        // invokeAll cancels the task, get() throws CancellationException, and null is returned. An
        // open failure inside the task also returns null.
        try {
            ExecutorService exec = Executors.newSingleThreadExecutor();
            List<Future<InputStream>> results = exec.invokeAll(
                    Collections.singletonList(new Callable<InputStream>() {
                        public InputStream call() throws Exception {
                            InputStream is = null;
                            try {
                                is = new FileInputStream(path);
                                // Opened after the timeout cancelled the task: nobody takes the stream
                                if (Thread.currentThread().isInterrupted()) {
                                    is.close();
                                    is = null;
                                }
                            } catch (Exception e) {
                            }
                            return is;
                        }
                    }), 1000, TimeUnit.MILLISECONDS);
            // invokeAll has already finished or cancelled the task, so get() below doesn't block.
            exec.shutdownNow();
            return results.size() > 0 ? results.get(0).get() : null;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Returns true if the file starts with the ZIP signature "PK"
     * @param path A canonical candidate APK (filesystem) path
     * @return True if the file looks like a ZIP archive
     */
    private static boolean isZipArchive(String path) {
        boolean ret = false;

        InputStream is = null;
        try {
            is = openFileWithTimeout(path);
            if (is != null) {
                byte[] buf = new byte[2];
                // A read of fewer than two bytes counts as not a ZIP.
                if (is.read(buf, 0, buf.length) == buf.length) {
                    ret = buf[0] == 0x50 && buf[1] == 0x4b;
                }
            }
        } catch (IOException ignored) {
        } finally {
            if (is != null) {
                try { is.close(); } catch (IOException e) {}
            }
        }

        return ret;
    }


    public static String getArchivePackageName(Context cxt, String path) {
        try {
            // Only files starting with "PK" reach getPackageArchiveInfo. A null PackageInfo throws
            // inside the try and also yields null.
            if (isZipArchive(path)) {
                PackageInfo packageInfo = cxt.getPackageManager().getPackageArchiveInfo(path, 0);
                return packageInfo.packageName;
            }
        } catch (Exception ignored) {

        }
        return null;
    }

    /**
     * True only when the file has the ZIP signature and parses as a package with a name.
     */
    public static boolean isArchive(Context cxt, String path) {
        String packageName = getArchivePackageName(cxt, path);
        return packageName != null;
    }
}
