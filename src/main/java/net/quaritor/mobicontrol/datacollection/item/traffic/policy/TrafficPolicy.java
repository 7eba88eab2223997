/*
 * Static checks that decide whether a collection request or a raw network type counts as tracked
 * traffic.
 */
package net.quaritor.mobicontrol.datacollection.item.traffic.policy;

import android.net.ConnectivityManager;

import net.quaritor.mobicontrol.datacollection.item.traffic.helpers.CollectionRequest;

/**
 * Cellular traffic is tracked: the mobile network and tethering over it, not Wi-Fi.
 */
public final class TrafficPolicy {
    private TrafficPolicy() {
    }

    public static boolean isTrackedNetwork(final CollectionRequest request) {
        // A null request is not tracked; otherwise its toDsValue is tested as a network type, the
        // same value TrafficEventSource matches against.
        return request != null && isTrackedNetworkType(request.toDsValue());
    }

    public static boolean isTrackedNetworkType(final int networkType) {
        return networkType == ConnectivityManager.TYPE_MOBILE || networkType == ConnectivityManager.TYPE_MOBILE_DUN;
    }
}
