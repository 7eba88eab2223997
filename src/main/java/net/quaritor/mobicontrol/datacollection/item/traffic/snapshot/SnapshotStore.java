package net.quaritor.mobicontrol.datacollection.item.traffic.snapshot;

/**
 * Keeps the traffic baseline and the totals counted since.
 */
public interface SnapshotStore {
    /** Takes the device's counters as the new baseline. */
    void storeSnapshot();

    /** Adds the traffic since the baseline to the totals and takes a new baseline. */
    void calculateDiff();
}
