/*
 * Variant of the base monitor that calls storeSnapshot instead of calculateDiff at certain points,
 * and gates collection on live connectivity rather than on the recorded request. When collection
 * first initializes and when cellular connects, it stores a snapshot; when cellular or tethering
 * disconnects, it calculates a diff, where the base class only logs. On shutdown it runs one last
 * gated collection before the base class stops the timer.
 */
package net.quaritor.mobicontrol.datacollection.item.traffic;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.google.inject.Inject;

import net.quaritor.mobicontrol.logging.Logger;
import net.quaritor.mobicontrol.messagebus.DeviceFeature;
import net.quaritor.mobicontrol.messagebus.MessageBus;
import net.quaritor.mobicontrol.datacollection.item.traffic.snapshot.TrafficCollectionSource;
import net.quaritor.mobicontrol.datacollection.item.traffic.helpers.TrafficEventSource;
import net.quaritor.mobicontrol.datacollection.item.traffic.helpers.TrafficSnapshotProvider;
import net.quaritor.mobicontrol.datacollection.item.traffic.policy.TrafficPolicy;

@DeviceFeature
public class GenericNetworkTrafficProcessMonitor extends NetworkTrafficMonitor {
    /**
     * A separate lookup from the base class's private connectivity manager, used only by
     * isCollectionAllowed.
     */
    private final ConnectivityManager connectivityManager;
    private final Logger logger;

    @Inject
    public GenericNetworkTrafficProcessMonitor(final Context context,
                                               TrafficEventSource eventSource,
                                               MessageBus eventBus,
                                               TrafficSnapshotProvider snapshotProvider,
                                               TrafficCollectionSource collectionSource,
                                               Logger logger) {
        super(context, eventSource, eventBus, snapshotProvider, collectionSource, logger);
        this.connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        this.logger = logger;
    }

    @Override
    protected void flushSnapshot() {
        // Replaces the base diff with storeSnapshot, so the first tracked network seen after start
        // stores a snapshot instead of diffing.
        getSnapshotStore().storeSnapshot();
    }

    @Override
    protected boolean isCollectionAllowed() {
        // Reads the active network at call time instead of using the recorded request; collection
        // needs all three conditions, so a tracked network that is still connecting, or is
        // suspended, is refused.
        final NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();

        // no active network means nothing to collect
        return networkInfo != null
                && TrafficPolicy.isTrackedNetworkType(networkInfo.getType())
                && networkInfo.getState() == NetworkInfo.State.CONNECTED;
    }

    @Override
    protected void onCellularConnected() {
        logger.debug("[GenericNetworkTrafficProcessMonitor][updateSnapshotWhenCellularTurnsOn] cellular turned on, storing latest snapshot");
        getSnapshotStore().storeSnapshot();
    }

    @Override
    protected void onShutdown() {
        logger.debug("[GenericNetworkTrafficProcessMonitor][doHandleSystemShutDown] tried to store latest snapshot before device shuts down");
        // Runs before super.onShutdown stops the timer, and calculates a diff only if
        // isCollectionAllowed passes at that moment.
        collectIfActive();
        super.onShutdown();
    }

    @Override
    protected void onCellularDisconnected() {
        logger.debug("[GenericNetworkTrafficProcessMonitor][handleCellularDisconnected] calculating diff on snapshot");
        // The base version of this hook only logs; here the disconnect triggers a diff.
        getSnapshotStore().calculateDiff();
    }

    @Override
    protected void onTetheringDisconnected() {
        logger.debug("[GenericNetworkTrafficProcessMonitor][handleTetheringDisconnected] tethering turned off, calculating diff");
        getSnapshotStore().calculateDiff();
    }
}
