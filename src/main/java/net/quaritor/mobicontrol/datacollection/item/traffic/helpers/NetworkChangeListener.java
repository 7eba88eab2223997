/*
 * Callback interface for NetworkChangeBroadcastReceiver, called once for each connectivity
 * broadcast it receives.
 */
package net.quaritor.mobicontrol.datacollection.item.traffic.helpers;

import android.net.NetworkInfo;

public interface NetworkChangeListener {
    /** The network the broadcast told of, or null when it told of none. */
    void onNetworkChanged(NetworkInfo networkInfo);
}
