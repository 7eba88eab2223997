/*
 * Shipped toggle defaults, read once from the disabled_toggles string array.
 */
package net.quaritor.mobicontrol.toggle;

import android.content.Context;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import net.quaritor.mobicontrol.R;

/**
 * The shipped toggle defaults: every toggle is on unless res/values lists it as disabled.
 */
public class ToggleSettings {
    private final Set<String> disabledByDefault;

    public ToggleSettings(final Context context) {
        // The array is read only here, at construction. The HashSet makes each lookup constant
        // time and collapses duplicate names.
        disabledByDefault = new HashSet<>(Arrays.asList(context.getResources().getStringArray(R.array.disabled_toggles)));
    }

    public boolean isEnabledByDefault(final String name) {
        return !disabledByDefault.contains(name);
    }
}
