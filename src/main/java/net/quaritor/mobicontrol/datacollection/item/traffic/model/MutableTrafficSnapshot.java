/*
 * A traffic snapshot that can be filled one uid at a time.
 */
package net.quaritor.mobicontrol.datacollection.item.traffic.model;

public interface MutableTrafficSnapshot extends TrafficSnapshot {
    /** Sets the uid's counters, replacing earlier ones. */
    void put(int uid, long rxBytes, long txBytes);
}
