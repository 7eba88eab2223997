/*
 * Maps the network the device is connected to right now onto a collection request, asking the
 * connectivity service afresh on each call.
 */
package net.quaritor.mobicontrol.datacollection.item.traffic.helpers;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import javax.inject.Inject;

/**
 * The connected active network, as a collection request.
 */
public class TrafficEventSource {
    private final ConnectivityManager connectivityManager;

    @Inject
    public TrafficEventSource(final Context context) {
        connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    public CollectionRequest getCurrentNetwork() {
        final NetworkInfo info = connectivityManager.getActiveNetworkInfo();
        // A null active network, or one in any state but CONNECTED, gives NONE.
        if (info == null || info.getState() != NetworkInfo.State.CONNECTED) {
            return CollectionRequest.NONE;
        }
        // Each constant's toDsValue is compared with the network type; the first constant in
        // declaration order wins, and a type that no constant carries falls through to NONE.
        for (final CollectionRequest request : CollectionRequest.values()) {
            if (request.toDsValue() == info.getType()) {
                return request;
            }
        }
        return CollectionRequest.NONE;
    }
}
