/*
 * Immutable pair of received and sent byte counts; add builds a new instance, so a counter held in
 * several places never changes under any of them.
 */
package net.quaritor.mobicontrol.datacollection.item.traffic.model;

/**
 * Received and sent bytes.
 */
public final class TrafficCounters {
    private final long rxBytes;
    private final long txBytes;

    public TrafficCounters(final long rxBytes, final long txBytes) {
        this.rxBytes = rxBytes;
        this.txBytes = txBytes;
    }

    public long getRxBytes() {
        return rxBytes;
    }

    public long getTxBytes() {
        return txBytes;
    }

    /**
     * Sum of both directions, e.g. rx=300 tx=50 gives 350.
     */
    public long getTotalBytes() {
        return rxBytes + txBytes;
    }

    /**
     * Sums each direction separately and leaves both operands unchanged.
     */
    public TrafficCounters add(final TrafficCounters other) {
        return new TrafficCounters(rxBytes + other.rxBytes, txBytes + other.txBytes);
    }

    @Override
    public String toString() {
        return "rx=" + rxBytes + " tx=" + txBytes;
    }
}
