/*
 * Plugs the base traffic monitor into dependency injection with no overrides, so its default
 * behaviour applies: collection is allowed only when the recorded request is a tracked network,
 * and a cellular connect calculates a diff.
 */
package net.quaritor.mobicontrol.datacollection.item.traffic;

import android.content.Context;

import com.google.inject.Inject;

import net.quaritor.mobicontrol.logging.Logger;
import net.quaritor.mobicontrol.messagebus.DeviceFeature;
import net.quaritor.mobicontrol.messagebus.Managed;
import net.quaritor.mobicontrol.messagebus.MessageBus;
import net.quaritor.mobicontrol.datacollection.item.traffic.snapshot.TrafficCollectionSource;
import net.quaritor.mobicontrol.datacollection.item.traffic.helpers.TrafficEventSource;
import net.quaritor.mobicontrol.datacollection.item.traffic.helpers.TrafficSnapshotProvider;

@DeviceFeature
@Managed
public class DefaultNetworkTrafficMonitor extends NetworkTrafficMonitor {

    /**
     * Every dependency goes unchanged to the base constructor; this class adds no state of its
     * own.
     */
    @Inject
    public DefaultNetworkTrafficMonitor(Context context,
                                        TrafficEventSource eventSource,
                                        MessageBus eventBus,
                                        TrafficSnapshotProvider snapshotProvider,
                                        TrafficCollectionSource collectionSource,
                                        Logger logger) {
        super(context, eventSource, eventBus, snapshotProvider, collectionSource, logger);
    }
}
