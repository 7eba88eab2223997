/*
 * Extends the base traffic monitor with permission and usage-stats handling. setUp asks the
 * permission manager to check permissions and subscribes this object to the usage stats provider
 * before the base setUp registers the network receiver and the shutdown listeners; onStopped
 * unsubscribes before the base releases the receiver. Both permission callbacks only log. The
 * callback that carries meaning is stillNeedsPermission, which reports the permission as needed
 * for as long as the monitor is registered for shutdown messages, that is, from start until stop.
 */
package net.quaritor.mobicontrol.datacollection.item.traffic;

import android.content.Context;

import com.google.inject.Inject;
import com.google.inject.name.Named;

import net.quaritor.mobicontrol.logging.Logger;
import net.quaritor.mobicontrol.messagebus.DeviceFeature;
import net.quaritor.mobicontrol.messagebus.MessageBus;
import net.quaritor.mobicontrol.usage.UsageStatsProvider;
import net.quaritor.mobicontrol.datacollection.item.traffic.snapshot.TrafficCollectionSource;
import net.quaritor.mobicontrol.datacollection.item.traffic.helpers.TrafficEventSource;
import net.quaritor.mobicontrol.datacollection.item.traffic.helpers.TrafficSnapshotProvider;
import net.quaritor.mobicontrol.permission.PermissionListener;
import net.quaritor.mobicontrol.permission.PermissionManager;
import net.quaritor.mobicontrol.permission.PermissionRequest;

import org.jetbrains.annotations.NotNull;

@DeviceFeature
public class Generic60NetworkTrafficProcessMonitor extends NetworkTrafficMonitor implements PermissionListener {
    private final PermissionManager permissionManager;
    /**
     * Injected under the "usage_stats" name; this object is added as a listener in setUp and
     * removed in onStopped.
     */
    private final UsageStatsProvider usageStatsTracker;
    private final Logger logger;

    @Inject
    public Generic60NetworkTrafficProcessMonitor(@NotNull Context context,
                                                 @NotNull TrafficEventSource eventSource,
                                                 @NotNull MessageBus eventBus,
                                                 @NotNull TrafficSnapshotProvider snapshotProvider,
                                                 @NotNull TrafficCollectionSource collectionSource,
                                                 @NotNull PermissionManager permissionManager,
                                                 @Named("usage_stats") @NotNull UsageStatsProvider usageStatsTracker,
                                                 @NotNull Logger logger) {
        super(context, eventSource, eventBus, snapshotProvider, collectionSource, logger);
        this.permissionManager = permissionManager;
        this.usageStatsTracker = usageStatsTracker;
        this.logger = logger;
    }

    @Override
    protected void setUp() {
        // The permission check and listener registration run before super.setUp, which is where
        // the network receiver and the message listeners are registered.
        permissionManager.checkPermissions();
        usageStatsTracker.addListener(this);
        super.setUp();
    }

    @Override
    protected void onStopped() {
        // The base onStopped then releases the network change receiver.
        usageStatsTracker.removeListener(this);
        super.onStopped();
    }

    @Override
    public void permissionGranted(PermissionRequest permissionRequest) {
        logger.debug("[Generic60NetworkTrafficProcessMonitor][permissionGranted] Do nothing");
    }

    @Override
    public void permissionRevoked(PermissionRequest permissionRequest) {
        logger.debug("[Generic60NetworkTrafficProcessMonitor][permissionRevoked] Do nothing");
    }

    /**
     * The flag is set by the base registerForMessages during start and cleared by
     * unregisterFromMessages during stop, so the answer is true only while the monitor is started.
     */
    @Override
    public boolean stillNeedsPermission(PermissionRequest permissionRequest) {
        return isListenerRegistered();
    }
}
