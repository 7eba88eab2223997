/*
 * Keeps one process-wide receiver for package added and replaced broadcasts, registered on the
 * application context, plus a static listener list it forwards each broadcast to. The two are
 * independent: listeners added before register get nothing until it runs, and unregister(Context)
 * stops delivery while keeping the listeners.
 */
package com.obdator.engine.common;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Receives package installs and updates once registered with a context, and hands each one to the
 * registered listeners (for instance so that the caller scans the new package).
 */
public class EngineReceiver extends BroadcastReceiver {

    /** Told of each package broadcast the receiver gets */
    public interface ReceiverListener {
        void onReceive(Context context, Intent intent);
    }

    private static final CopyOnWriteArrayList<ReceiverListener> listeners = new CopyOnWriteArrayList<>();
    /**
     * Non-null only between register and unregister, which both lock the class.
     */
    private static EngineReceiver receiver = null;

    static synchronized void register(Context context) {
        // A second register is ignored, so the receiver is never registered twice.
        if (receiver == null && context != null) {
            IntentFilter filter = new IntentFilter(Intent.ACTION_PACKAGE_ADDED);
            filter.addAction(Intent.ACTION_PACKAGE_REPLACED);
            // Package broadcasts carry package: URIs; without this data scheme the filter matches
            // none of them.
            filter.addDataScheme("package");
            receiver = new EngineReceiver();
            // The application context is used so the registration outlives any activity passed in.
            context.getApplicationContext().registerReceiver(receiver, filter);
        }
    }

    static synchronized void unregister(Context context) {
        if (receiver != null && context != null) {
            context.getApplicationContext().unregisterReceiver(receiver);
            receiver = null;
        }
    }

    static void register(ReceiverListener listener) {
        if (listener != null) {
            // Null listeners and repeats are dropped, so each listener gets a broadcast once.
            listeners.addIfAbsent(listener);
        }
    }

    static void unregister(ReceiverListener listener) {
        listeners.remove(listener);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        for (ReceiverListener listener : listeners) {
            listener.onReceive(context, intent);
        }
    }
}
