/*
 * Measures the device's per-uid mobile traffic through the snapshot collector and keeps running
 * totals in snapshot storage: storeSnapshot sets a baseline, and calculateDiff adds the traffic
 * since then and moves the baseline forward. Both methods are synchronized on this instance, so
 * neither can replace the baseline while the other sits between loading and saving it. A failed
 * device read is logged, and then nothing is written.
 */
package net.quaritor.mobicontrol.datacollection.item.traffic.snapshot;

import android.content.Context;
import android.net.ConnectivityManager;
import android.telephony.TelephonyManager;

import java.util.Map;

import javax.inject.Inject;

import net.quaritor.mobicontrol.datacollection.CollectionException;
import net.quaritor.mobicontrol.datacollection.item.traffic.TrafficConstants;
import net.quaritor.mobicontrol.datacollection.item.traffic.TrafficSnapshotStorage;
import net.quaritor.mobicontrol.datacollection.item.traffic.helpers.SnapshotCollector;
import net.quaritor.mobicontrol.datacollection.item.traffic.model.MapTrafficSnapshot;
import net.quaritor.mobicontrol.datacollection.item.traffic.model.MutableTrafficSnapshot;
import net.quaritor.mobicontrol.datacollection.item.traffic.model.TrafficCounters;
import net.quaritor.mobicontrol.datacollection.item.traffic.model.TrafficSnapshot;
import net.quaritor.mobicontrol.logging.Logger;

/**
 * Snapshots of the device's mobile traffic. The difference to the baseline is counted per uid; a
 * uid whose counters went down (the device restarted) counts from zero.
 */
public class TrafficCollectionSource implements SnapshotStore {
    private final Context context;
    private final SnapshotCollector collector;
    private final TrafficSnapshotStorage storage;
    private final Logger logger;

    @Inject
    public TrafficCollectionSource(final Context context, final SnapshotCollector collector,
                                   final TrafficSnapshotStorage storage, final Logger logger) {
        this.context = context;
        this.collector = collector;
        this.storage = storage;
        this.logger = logger;
    }

    @Override
    public synchronized void storeSnapshot() {
        try {
            // Overwrites any earlier baseline without accumulating, so traffic since that baseline
            // is not added to the totals.
            storage.saveBaseline(readDevice());
        } catch (final CollectionException e) {
            logger.error(e, "[TrafficCollectionSource][storeSnapshot] no baseline taken");
        }
    }

    @Override
    public synchronized void calculateDiff() {
        try {
            final TrafficSnapshot current = readDevice();
            final TrafficSnapshot baseline = storage.loadBaseline();
            // With no baseline yet there is nothing to subtract from: the totals stay untouched,
            // and this reading only becomes the baseline.
            if (baseline != null) {
                final MutableTrafficSnapshot diff = new MapTrafficSnapshot(TrafficConstants.DEFAULT_CAPACITY);
                for (final Map.Entry<Integer, TrafficCounters> entry : current.getEntries().entrySet()) {
                    final TrafficCounters now = entry.getValue();
                    final TrafficCounters before = baseline.getEntries().get(entry.getKey());
                    // A uid new since the baseline, or one with either counter lower than before,
                    // counts its whole current value: baseline rx 500 tx 200 followed by rx 100 tx
                    // 250 adds rx 100 tx 250.
                    if (before == null || now.getRxBytes() < before.getRxBytes() || now.getTxBytes() < before.getTxBytes()) {
                        diff.put(entry.getKey(), now.getRxBytes(), now.getTxBytes());
                    } else {
                        // Otherwise only the growth counts: rx 500 tx 200 followed by rx 800 tx
                        // 250 adds rx 300 tx 50.
                        diff.put(entry.getKey(), now.getRxBytes() - before.getRxBytes(), now.getTxBytes() - before.getTxBytes());
                    }
                }
                storage.accumulateDiff(diff);
            }
            // Saved after accumulating, so the next call measures from this reading and the same
            // bytes are not added twice.
            storage.saveBaseline(current);
        } catch (final CollectionException e) {
            logger.error(e, "[TrafficCollectionSource][calculateDiff] no difference counted");
        }
    }

    private TrafficSnapshot readDevice() throws CollectionException {
        String subscriberId = null;
        try {
            // Without permission to read phone state this throws SecurityException; the id then
            // stays null and the mobile read goes ahead anyway.
            subscriberId = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getSubscriberId();
        } catch (final SecurityException e) {
            logger.warn("[TrafficCollectionSource][readDevice] no subscriber id: %s", e.getMessage());
        }
        return collector.collect(subscriberId, ConnectivityManager.TYPE_MOBILE);
    }
}
