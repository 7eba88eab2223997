/*
 * Failure of one snapshot item; SnapshotBuilder catches exactly this.
 */
package net.quaritor.mobicontrol.snapshot;

public class SnapshotItemException extends SnapshotException {
    public SnapshotItemException(final String message, final Throwable cause) {
        super(message, cause);
    }
}
