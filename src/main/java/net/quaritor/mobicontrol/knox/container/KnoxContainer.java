/*
 * Immutable pairing of a container's string id from the server with its integer id on the device;
 * both are set once in the constructor.
 */
package net.quaritor.mobicontrol.knox.container;

/**
 * A Knox container: the id the server knows it by and the device's own id for it.
 */
public class KnoxContainer {
    private final String backendId;
    private final int nativeId;

    public KnoxContainer(final String backendId, final int nativeId) {
        this.backendId = backendId;
        this.nativeId = nativeId;
    }

    public String getBackendId() {
        return backendId;
    }

    public int getNativeId() {
        return nativeId;
    }
}
