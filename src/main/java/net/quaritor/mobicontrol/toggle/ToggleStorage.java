/*
 * Persists toggle states in the private "toggles" shared preferences.
 */
package net.quaritor.mobicontrol.toggle;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Toggle states stored on the device; a stored state overrides the shipped default.
 */
public class ToggleStorage {
    public static final String PREFERENCES = "toggles";

    private final SharedPreferences preferences;

    public ToggleStorage(final Context context) {
        preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }

    public boolean contains(final String name) {
        return preferences.contains(name);
    }

    public boolean isEnabled(final String name) {
        // The default of true applies only to a missing name. ToggleProvider calls contains first,
        // so in that path the shipped settings decide instead.
        return preferences.getBoolean(name, true);
    }
}
