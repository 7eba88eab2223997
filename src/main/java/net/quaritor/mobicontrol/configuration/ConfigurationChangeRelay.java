/*
 * Relays configuration-change bus messages to the agent's screens as a local broadcast that
 * carries the current display rotation. Because it is Managed, it is registered with the message
 * bus right after injection, and CoreModule creates it eagerly.
 */
package net.quaritor.mobicontrol.configuration;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.view.WindowManager;

import com.google.inject.Inject;

import net.quaritor.mobicontrol.messagebus.EventFilter;
import net.quaritor.mobicontrol.messagebus.EventTriggers;
import net.quaritor.mobicontrol.messagebus.Managed;
import net.quaritor.mobicontrol.messagebus.Message;

/**
 * Tells the agent's screens of a configuration change: a local broadcast CONFIGURATION_CHANGES
 * carries the display's new rotation under "params".
 */
@Managed
public class ConfigurationChangeRelay {
    public static final String ACTION = "net.quaritor.mobicontrol.CONFIGURATION_CHANGES";

    private final Context context;

    @Inject
    public ConfigurationChangeRelay(final Context context) {
        this.context = context;
    }

    /**
     * The message itself is not read.
     */
    @EventTriggers(@EventFilter(ConfigurationMessage.DESTINATION))
    public void onConfigurationChanged(final Message message) {
        // The rotation is queried afresh each time and is one of Android's Surface.ROTATION_
        // constants, from 0 to 3.
        final int rotation = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRotation();
        // Local broadcasts reach only receivers in this process.
        LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent(ACTION).putExtra("params", rotation));
    }
}
