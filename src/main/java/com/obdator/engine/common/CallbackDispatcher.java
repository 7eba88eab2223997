package com.obdator.engine.common;

import android.content.Context;

/**
 * Holds a single static callback; registering again replaces the previous one rather than adding a
 * second listener.
 */
public final class CallbackDispatcher {

	/**
	 * Interface used to notify the registered caller of changes in the license and init option state.
	 * <p>See {@link EngineLicenseManager}
	 */
    public interface ContextCallback extends EngineReceiver.ReceiverListener {

    	/**
    	 * Called when the license or init option state changes
    	 * @param engineContext Context passed on by the engine
    	 */
        public void onEngineContext(Context engineContext);
    }

    private static ContextCallback callback = null;

    /**
     * Unregister the engine license manager listener
     * @param context Application context
     */
    public static void unregister(Context context) {
        EngineReceiver.unregister(callback);
        EngineReceiver.unregister(context);
        callback = null;
    }

    /**
     * Register the context and the callback with the engine receiver
     * @param context Application context
     * @param newCallback New callback
     */
    public static void register(Context context, ContextCallback newCallback) {
        // The context is registered with EngineReceiver before the callback, and the callback is
        // stored here only after both calls return.
        EngineReceiver.register(context);
        EngineReceiver.unregister(callback);
        EngineReceiver.register(newCallback);
        callback = newCallback;
    }

    /**
     * Called when the init options changed values; errors of the callback are ignored
     * @param context App context
     */
    static void notifyListener(Context context) {
        try {
            // When no callback is registered this raises a NullPointerException, which is
            // swallowed, so notifying before register does nothing.
            callback.onEngineContext(context);
        } catch (Exception ex) {
        }
    }

    /**
     * Called when the license is cleared; errors of the callback are ignored
     * @param context App context
     */
    static void notifyLicenseCleared(Context context) {
        try {
            // Same delivery as notifyListener; it is kept separate so clearing the license and
            // changing init options go through distinct entry points.
            callback.onEngineContext(context);
        } catch (Exception ex) {
        }
    }
}
