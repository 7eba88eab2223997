/*
 * A template for reading per-uid traffic counters. collect drives the subclass hooks in a fixed
 * order, and the subclass keeps its cursor state between those calls. For that reason collect is
 * synchronized, since two calls at once would share one cursor.
 */
package net.quaritor.mobicontrol.datacollection.item.traffic.helpers;

import android.os.RemoteException;

import net.quaritor.mobicontrol.datacollection.CollectionException;
import net.quaritor.mobicontrol.datacollection.item.traffic.model.MapTrafficSnapshot;
import net.quaritor.mobicontrol.datacollection.item.traffic.model.MutableTrafficSnapshot;
import net.quaritor.mobicontrol.datacollection.item.traffic.model.TrafficCounters;
import net.quaritor.mobicontrol.datacollection.item.traffic.model.TrafficSnapshot;
import net.quaritor.mobicontrol.datacollection.item.traffic.TrafficConstants;
import net.quaritor.mobicontrol.logging.Logger;

/**
 * Reads the device's traffic counters of one network type into a snapshot, the entries of a uid
 * summed; subclasses walk the device's statistics entry by entry.
 */
public abstract class SnapshotCollector {
    private final Logger logger;

    protected SnapshotCollector(final Logger logger) {
        this.logger = logger;
    }

    /**
     * Each call builds a new snapshot; nothing carries over between calls.
     */
    public synchronized TrafficSnapshot collect(final String subscriberId, final int networkType) throws CollectionException {
        final MutableTrafficSnapshot snapshot = new MapTrafficSnapshot(TrafficConstants.DEFAULT_CAPACITY);
        try {
            // The hook order is open first, then for each entry readNextEntry before getUid and
            // readCounters, with cleanup last.
            open(subscriberId, networkType);
            while (hasMoreEntries()) {
                readNextEntry();
                final int uid = getUid();
                TrafficCounters counters = readCounters();
                // accumulate sees each raw entry before that entry is merged with earlier ones.
                accumulate(counters);
                final TrafficCounters earlier = snapshot.getEntries().get(uid);
                // A uid seen before is combined with its earlier counters. With add summing, two
                // entries for uid 1000 of 10/5 and 3/2 rx/tx bytes leave 13/7.
                if (earlier != null) {
                    counters = counters.add(earlier);
                }
                snapshot.put(uid, counters.getRxBytes(), counters.getTxBytes());
            }
            logger.debug("[SnapshotCollector][collect] type %d: %d uid(s), total %s", networkType, snapshot.getEntries().size(), getTotals());
            return snapshot;
        } catch (final RemoteException | RuntimeException e) {
            throw new CollectionException("cannot read the network statistics", e);
        } finally {
            // Runs on success and on failure alike, including when open itself threw.
            cleanup();
        }
    }

    protected abstract void open(String subscriberId, int networkType) throws RemoteException;

    protected abstract boolean hasMoreEntries();

    protected abstract void readNextEntry();

    protected abstract int getUid();

    protected abstract TrafficCounters readCounters();

    protected abstract void accumulate(TrafficCounters counters);

    protected abstract TrafficCounters getTotals();

    protected abstract void cleanup();
}
