/*
 * Keeps the application context it is given, adding no behaviour.
 */
package net.quaritor.mobicontrol.util;

import android.content.Context;

public class DefaultContextSettingsStorage implements ContextSettingsStorage {
    private final Context context;

    public DefaultContextSettingsStorage(final Context context) {
        this.context = context;
    }
}
