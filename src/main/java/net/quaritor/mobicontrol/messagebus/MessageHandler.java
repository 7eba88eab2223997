/*
 * Failure callback for MessageBus deliveries; onFailure can be overridden.
 */
package net.quaritor.mobicontrol.messagebus;

import android.util.Log;

/**
 * Told when a receiver fails to handle a posted message. The created handler logs the failure.
 */
public class MessageHandler {
    public static MessageHandler create() {
        return new MessageHandler();
    }

    public void onFailure(final Message message, final MessageReceiver receiver, final Exception e) {
        // Goes straight to the Android log under a fixed tag, not through the agent Logger, so
        // nothing reaches the log file.
        Log.e("soti", String.format("[MessageHandler] %s failed on %s", receiver, message), e);
    }
}
