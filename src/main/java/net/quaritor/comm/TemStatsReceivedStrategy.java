/*
 * Acknowledgement handler for traffic statistics: it tells the snapshot storage to clear its
 * running difference total and sends no reply.
 */
package net.quaritor.comm;

import com.google.common.base.Optional;
import com.google.inject.Inject;

import net.quaritor.mobicontrol.datacollection.item.traffic.TrafficSnapshotStorage;

/**
 * The server has the traffic records: the totals start again from zero.
 */
public class TemStatsReceivedStrategy implements BinaryMessageStrategy {
    private final TrafficSnapshotStorage storage;

    @Inject
    public TemStatsReceivedStrategy(final TrafficSnapshotStorage storage) {
        this.storage = storage;
    }

    @Override
    public Optional<CommMessage> process(final CommMessage message) {
        // The message's contents are never read, so any payload triggers the clear.
        storage.clearDiffTotal();
        return Optional.absent();
    }
}
