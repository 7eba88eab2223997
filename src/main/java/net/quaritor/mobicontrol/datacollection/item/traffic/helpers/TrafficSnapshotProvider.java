/*
 * Turns the traffic totals accumulated in snapshot storage into collected data for one collection
 * request: collect loads the accumulated totals and passes them with the request to the
 * serializer, and clear goes straight to the storage.
 */
package net.quaritor.mobicontrol.datacollection.item.traffic.helpers;

import java.io.IOException;

import javax.inject.Inject;

import net.quaritor.comm.data.CollectedData;
import net.quaritor.mobicontrol.datacollection.CollectionException;
import net.quaritor.mobicontrol.datacollection.item.traffic.NetworkTrafficSerializer;
import net.quaritor.mobicontrol.datacollection.item.traffic.TrafficSnapshotStorage;
import net.quaritor.mobicontrol.datacollection.item.traffic.model.TrafficSnapshot;

/**
 * The traffic totals stored so far, as per-package records; clear forgets baseline and totals.
 */
public class TrafficSnapshotProvider {
    private final TrafficSnapshotStorage storage;
    private final NetworkTrafficSerializer serializer;

    @Inject
    public TrafficSnapshotProvider(final TrafficSnapshotStorage storage, final NetworkTrafficSerializer serializer) {
        this.storage = storage;
        this.serializer = serializer;
    }

    public CollectedData collect(final CollectionRequest request) throws CollectionException {
        // With no totals stored yet, an empty CollectedData is returned and the serializer is not
        // called.
        final TrafficSnapshot totals = storage.loadDiffTotal();
        try {
            return totals == null ? new CollectedData() : serializer.serialize(totals, request);
        } catch (final IOException e) {
            throw new CollectionException("cannot serialize the traffic totals", e);
        }
    }

    public void clear() {
        storage.clear();
    }
}
