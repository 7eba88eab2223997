/*
 * Checked exception a receiver throws when it cannot handle a message; MessageBus passes it to the
 * message handler.
 */
package net.quaritor.mobicontrol.messagebus;

public class MessageException extends Exception {
    public MessageException(final String message) {
        super(message);
    }

    public MessageException(final String message, final Throwable cause) {
        super(message, cause);
    }
}
