/*
 * Contract for one snapshot part: it writes its keys into the given collection and says whether
 * partial snapshots include it.
 */
package net.quaritor.mobicontrol.snapshot;

import net.quaritor.mobicontrol.util.KeyValueCollection;

/**
 * One part of the device snapshot sent to the management server, bound under its name.
 */
public interface SnapshotItem {
    /**
     * Throwing SnapshotItemException lets SnapshotBuilder log this item and continue with the
     * rest.
     */
    void add(KeyValueCollection snapshot) throws SnapshotItemException;

    boolean isNeededForPartialSnapshot();
}
