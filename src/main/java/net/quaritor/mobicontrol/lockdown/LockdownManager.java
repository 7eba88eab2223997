/*
 * Holds the Context it is constructed with and returns that same instance from getContext.
 */
package net.quaritor.mobicontrol.lockdown;

import android.content.Context;

/**
 * The device's lock-down (kiosk) manager, made by the splash-screen injector.
 */
public class LockdownManager {
    private final Context context;

    public LockdownManager(final Context context) {
        this.context = context;
    }

    public Context getContext() {
        return context;
    }
}
