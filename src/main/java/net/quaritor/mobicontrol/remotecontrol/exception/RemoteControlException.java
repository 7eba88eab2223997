/*
 * Checked exception for screen-manager failures; its only constructor requires both a message and
 * a cause.
 */
package net.quaritor.mobicontrol.remotecontrol.exception;

/**
 * A remote-control screen operation failed.
 */
public class RemoteControlException extends Exception {
    public RemoteControlException(final String message, final Throwable cause) {
        super(message, cause);
    }
}
