package com.obdator.engine;

/**
 * Told of device administration events; see {@link ProtectionListenerHolder#setListener}.
 */
public interface ProtectionEventSink {
    /** The system refused to remove this app because its device administrator is active */
    void onDeviceAdminRemovalBlocked();
}
