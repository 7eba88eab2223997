/*
 * Checked exception for snapshot failures, keeping message and cause.
 */
package net.quaritor.mobicontrol.snapshot;

public class SnapshotException extends Exception {
    public SnapshotException(final String message, final Throwable cause) {
        super(message, cause);
    }
}
