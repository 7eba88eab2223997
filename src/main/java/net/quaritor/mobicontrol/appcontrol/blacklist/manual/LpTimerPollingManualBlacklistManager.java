/*
 * Keeps the base timer polling work and adds a usage access hook. When polling starts, in
 * doPreStartOperations, the manager registers itself as a listener with the usage stats provider
 * and asks the permission manager to check permissions. The polling flag is set on start and
 * cleared on stop, and stillNeedsPermission reports it, so the permission stays wanted only while
 * polling runs. The grant and revoke callbacks only log.
 */
package net.quaritor.mobicontrol.appcontrol.blacklist.manual;

import android.content.Context;

import com.google.inject.Inject;
import com.google.inject.name.Named;

import net.quaritor.mobicontrol.logging.Logger;
import net.quaritor.mobicontrol.permission.PermissionListener;
import net.quaritor.mobicontrol.permission.PermissionManager;
import net.quaritor.mobicontrol.permission.PermissionRequest;
import net.quaritor.mobicontrol.usage.UsageStatsProvider;

/**
 * From Lollipop on the foreground app is read from usage events: while polling, the manager needs
 * usage access and has the user asked for it.
 */
public class LpTimerPollingManualBlacklistManager extends TimerPollingManualBlacklistManager implements PermissionListener {
    private final PermissionManager permissionManager;
    private final UsageStatsProvider usageStatsProvider;
    private final Logger logger;
    /**
     * Volatile so the value that start and stop write is seen by whichever thread calls
     * stillNeedsPermission.
     */
    private volatile boolean polling;

    @Inject
    public LpTimerPollingManualBlacklistManager(final Context context,
                                                final ManualBlacklistHandler manualBlacklistHandler,
                                                final ScheduledTaskHelper scheduledTaskHelper,
                                                final TopRunningComponent topRunningComponent,
                                                final PermissionManager permissionManager,
                                                @Named("usage_stats") final UsageStatsProvider usageStatsProvider,
                                                final Logger logger) {
        super(context, manualBlacklistHandler, scheduledTaskHelper, topRunningComponent, logger);
        this.permissionManager = permissionManager;
        this.usageStatsProvider = usageStatsProvider;
        this.logger = logger;
    }

    @Override
    protected void doPreStartOperations() {
        // The flag keeps a repeated start from registering the listener twice; checkPermissions
        // still runs on every start.
        if (!polling) {
            polling = true;
            usageStatsProvider.addListener(this);
        }
        permissionManager.checkPermissions();
    }

    @Override
    protected void doPostStopOperations() {
        // Cleared before unregistering, so from here on stillNeedsPermission answers false.
        polling = false;
        usageStatsProvider.removeListener(this);
    }

    @Override
    public void permissionGranted(final PermissionRequest permissionRequest) {
        logger.debug("[LpTimerPollingManualBlacklistManager][permissionGranted] usage access granted");
    }

    @Override
    public void permissionRevoked(final PermissionRequest permissionRequest) {
        logger.warn("[LpTimerPollingManualBlacklistManager][permissionRevoked] no usage access: the app in front is unknown");
    }

    @Override
    public boolean stillNeedsPermission(final PermissionRequest permissionRequest) {
        return polling;
    }
}
