/*
 * Passes each received connectivity broadcast to the registered listeners, along with the network
 * info extra from the intent.
 */
package net.quaritor.mobicontrol.datacollection.item.traffic.helpers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Tells its listeners of each connectivity change.
 */
public class NetworkChangeBroadcastReceiver extends BroadcastReceiver {
    /**
     * Copy-on-write, so listeners may register or unregister from other threads, or during a
     * dispatch, without disturbing it. A change made during a dispatch applies from the next
     * broadcast.
     */
    private final List<NetworkChangeListener> listeners = new CopyOnWriteArrayList<>();

    public void registerListener(final NetworkChangeListener listener) {
        // There is no duplicate check: a listener added twice is called twice, and each unregister
        // removes one copy.
        listeners.add(listener);
    }

    public void unregisterListener(final NetworkChangeListener listener) {
        listeners.remove(listener);
    }

    @Override
    public void onReceive(final Context context, final Intent intent) {
        // Null when the broadcast carries no such extra.
        final NetworkInfo networkInfo = intent.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);
        for (final NetworkChangeListener listener : listeners) {
            listener.onNetworkChanged(networkInfo);
        }
    }
}
