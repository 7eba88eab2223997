/*
 * Routes every received broadcast straight to onProcess, so subclasses implement a single method
 * and ProtectedBroadcastReceiver has one place to wrap.
 */
package net.quaritor.mobicontrol.BroadcastReceiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * A broadcast receiver whose work is done in onProcess.
 */
public abstract class BroadcastReceiverWrapper extends BroadcastReceiver {
    @Override
    public void onReceive(final Context context, final Intent intent) {
        onProcess(context, intent);
    }

    public abstract void onProcess(Context context, Intent intent);
}
