/*
 * Keeps one static foreground package name: update replaces it and getForegroundPackage returns
 * the latest value.
 */
package com.obdator.engine;

import android.content.Context;

/**
 * The package of the app in the foreground, as last seen in the device log.
 */
public final class ForegroundAppMonitor {

    /**
     * volatile, so a value set on one thread is seen by readers on other threads.
     */
    private static volatile String foregroundPackage = null;

    private ForegroundAppMonitor() {
    }

    /** @param packageName the app now in the foreground, or null when unknown */
    static void update(Context context, String packageName) {
        foregroundPackage = packageName;
    }

    /** @return the package in the foreground, or null when unknown */
    public static String getForegroundPackage() {
        return foregroundPackage;
    }
}
