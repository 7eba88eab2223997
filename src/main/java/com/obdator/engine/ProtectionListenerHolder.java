package com.obdator.engine;

/**
 * Holds the event sink that is notified of device administration events.
 *
 */
public class ProtectionListenerHolder {
	private static ProtectionEventSink listener = null;
	
	/**
	 * @return the registered event sink, or null if there is none
	 */
	public synchronized static ProtectionEventSink getListener() {
		return listener;
	}
	
	/**
	 * Register the event sink, or clear it with null.
	 */
	public synchronized static void setListener(ProtectionEventSink sink) {
		listener = sink;
	}

	protected static void notifyListener() {
		// Read once into a local through the synchronized getter, so the null check and call use
		// the same sink.
		ProtectionEventSink listener = getListener();
		if (listener != null) {
			listener.onDeviceAdminRemovalBlocked();
		}
	}
}
