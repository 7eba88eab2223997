/*
 * A checked exception, so callers must handle or declare it; both constructors take a message, and
 * one also keeps a cause.
 */
package net.quaritor.mobicontrol;

/**
 * A failure of the agent's own work that its caller handles.
 */
public class MobiControlException extends Exception {
    public MobiControlException(final String message) {
        super(message);
    }

    public MobiControlException(final String message, final Throwable cause) {
        super(message, cause);
    }
}
