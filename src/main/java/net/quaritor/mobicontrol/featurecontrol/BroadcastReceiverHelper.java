/*
 * Wraps Context registration so that at most one receiver from this helper is registered at a
 * time. Both methods are synchronized over the one field.
 */
package net.quaritor.mobicontrol.featurecontrol;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;

/**
 * Keeps one registered receiver: registering another replaces it, unregister drops it.
 */
public class BroadcastReceiverHelper {
    private final Context context;
    private BroadcastReceiver receiver;

    public BroadcastReceiverHelper(final Context context) {
        this.context = context;
    }

    public synchronized void register(final BroadcastReceiver newReceiver, final IntentFilter filter) {
        // Dropping the old receiver first keeps that rule even when the same receiver is
        // registered again.
        unregister();
        context.registerReceiver(newReceiver, filter);
        receiver = newReceiver;
    }

    public synchronized void unregister() {
        // The null check makes repeated calls harmless.
        if (receiver != null) {
            context.unregisterReceiver(receiver);
            receiver = null;
        }
    }
}
