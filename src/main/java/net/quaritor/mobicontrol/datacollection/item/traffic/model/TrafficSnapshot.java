/*
 * Lets readers see a snapshot's uid-to-counters map without any put method.
 */
package net.quaritor.mobicontrol.datacollection.item.traffic.model;

import java.util.Map;

/**
 * Traffic counters per uid.
 */
public interface TrafficSnapshot {
    Map<Integer, TrafficCounters> getEntries();
}
