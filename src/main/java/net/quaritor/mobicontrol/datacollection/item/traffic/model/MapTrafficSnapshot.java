/*
 * Mutable per-uid traffic snapshot backed by a hash map; put overwrites, so each uid holds only
 * its latest counters.
 */
package net.quaritor.mobicontrol.datacollection.item.traffic.model;

import java.util.HashMap;
import java.util.Map;

public class MapTrafficSnapshot implements MutableTrafficSnapshot {
    private final Map<Integer, TrafficCounters> entries;

    public MapTrafficSnapshot(final int capacity) {
        entries = new HashMap<>(capacity);
    }

    @Override
    public void put(final int uid, final long rxBytes, final long txBytes) {
        entries.put(uid, new TrafficCounters(rxBytes, txBytes));
    }

    @Override
    public Map<Integer, TrafficCounters> getEntries() {
        // Returns the live map rather than a copy, so a caller that changes it changes this
        // snapshot.
        return entries;
    }
}
