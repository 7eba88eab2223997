/*
 * Shared traffic constants: a default snapshot capacity, three negative error codes and a
 * zero-byte counters value; the private constructor blocks instantiation.
 */
package net.quaritor.mobicontrol.datacollection.item.traffic;

import net.quaritor.mobicontrol.datacollection.item.traffic.model.TrafficCounters;

public final class TrafficConstants {
    public static final int DEFAULT_CAPACITY = 100;

    public static final int ERROR_CODE_LOW = -4;
    public static final int ERROR_CODE_LOWER = -5;
    public static final int ERROR_CODE_LOWEST = -100;

    public static final TrafficCounters EMPTY_COUNTERS = new TrafficCounters(0, 0);

    private TrafficConstants() {
    // utility class
    }
}
