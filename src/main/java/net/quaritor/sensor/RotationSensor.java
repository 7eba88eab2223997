/*
 * Asks the window manager for the default display's current rotation.
 */
package net.quaritor.sensor;

import android.content.Context;
import android.view.WindowManager;

import net.quaritor.mobicontrol.BaseApplication;

/**
 * Reads the rotation of the device's display (a Surface rotation constant).
 */
public class RotationSensor {
    /**
     * Goes through the application context, so no activity is needed; getDefaultDisplay has been
     * deprecated since API 30, which the annotation silences.
     */
    @SuppressWarnings("deprecation")
    public int getRotation() {
        return ((WindowManager) BaseApplication.getContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRotation();
    }
}
