// Stand-in for the NetMotion mobility client SDK's MobilityState: the client's connection states.
package com.nmwco.mobility.client.sdk.state;

public final class MobilityState {
    private MobilityState() {
    }

    public enum ConnectionState {
        CONNECTED,
        DISCONNECTED
    }
}
