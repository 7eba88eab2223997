/*
 * Maps each collection choice to the ConnectivityManager network-type constant that the management
 * server receives.
 */
package net.quaritor.mobicontrol.datacollection.item.traffic.helpers;

import android.net.ConnectivityManager;

/**
 * The network traffic is collected on; its management-server value is the network type.
 */
public enum CollectionRequest {
    NONE(ConnectivityManager.TYPE_NONE),
    MOBILE(ConnectivityManager.TYPE_MOBILE),
    WIFI(ConnectivityManager.TYPE_WIFI),
    /**
     * Tethering is reported as the mobile DUN network type, not as a type of its own.
     */
    TETHERING(ConnectivityManager.TYPE_MOBILE_DUN);

    private final int networkType;

    CollectionRequest(final int networkType) {
        this.networkType = networkType;
    }

    /**
     * Returns the Android constant itself, unchanged.
     */
    public int toDsValue() {
        return networkType;
    }
}
