/*
 * Forwards every broadcast it gets, unfiltered, to the ScheduledTaskHelper it was built with;
 * which intents arrive depends on the filter it is registered with, and what each one does is up
 * to processIntent.
 */
package net.quaritor.mobicontrol.appcontrol.blacklist.manual;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Hands the screen on and off broadcasts to the task helper, which pauses and resumes polling.
 */
public class ManualBlacklistActivityReceiver extends BroadcastReceiver {
    private final ScheduledTaskHelper scheduledTaskHelper;

    public ManualBlacklistActivityReceiver(final ScheduledTaskHelper scheduledTaskHelper) {
        this.scheduledTaskHelper = scheduledTaskHelper;
    }

    @Override
    public void onReceive(final Context context, final Intent intent) {
        scheduledTaskHelper.processIntent(intent);
    }
}
