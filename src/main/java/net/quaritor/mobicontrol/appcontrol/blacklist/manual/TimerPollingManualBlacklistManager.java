/*
 * Turns blocked and allowed component sets into a running poll. A non-empty blocked set configures
 * ManualBlacklistHandler and schedules a PollActivitiesTask through ScheduledTaskHelper. An empty
 * set disables the handler and kills the task. Subclasses can hook doPreStartOperations and
 * doPostStopOperations, and the synchronized entry point keeps a start and a stop from
 * interleaving.
 */
package net.quaritor.mobicontrol.appcontrol.blacklist.manual;

import android.content.Context;
import android.content.Intent;

import java.util.Collection;

import javax.inject.Inject;

import net.quaritor.mobicontrol.logging.Logger;
import net.quaritor.mobicontrol.util.functional.collection.ListJoiner;

import org.jetbrains.annotations.NotNull;

public class TimerPollingManualBlacklistManager implements ManualBlacklistManager {
    /**
     * Passed to scheduleWithFixedDelay, so 333 ms is the pause between the end of one poll and the
     * start of the next, about three polls a second.
     */
    private static final int POLL_PERIOD_MILLIS = 333;

    private final Context context;
    private final ManualBlacklistHandler manualBlacklistHandler;
    private final ScheduledTaskHelper scheduledTaskHelper;
    private final TopRunningComponent topRunningComponent;
    private final Logger logger;

    @Inject
    public TimerPollingManualBlacklistManager(
            @NotNull final Context context,
            @NotNull final ManualBlacklistHandler manualBlacklistHandler,
            @NotNull final ScheduledTaskHelper scheduledTaskHelper,
            @NotNull final TopRunningComponent topRunningComponent,
            @NotNull final Logger logger) {
        this.context = context;
        this.manualBlacklistHandler = manualBlacklistHandler;
        this.scheduledTaskHelper = scheduledTaskHelper;
        this.topRunningComponent = topRunningComponent;
        this.logger = logger;
    }

    @Override
    public synchronized void applyBlacklistSettings(Collection<String> allBlockedPackages, final Collection<String> allowedComponents) {
        // An empty blocked set is how callers stop blocking; the allowed set is ignored then, as
        // when the processor's wipe passes two empty sets.
        if (allBlockedPackages.isEmpty()) {
            logger.debug("[TimerPollingManualBlacklistManager][applyBlacklistSettings] stopped");
            stop();
        } else {
            logger.debug("[TimerPollingManualBlacklistManager][applyBlacklistSettings] started");
            start(allBlockedPackages, allowedComponents);
        }
    }

    /**
     * Method is responsible for starting the process of blocking undesired apps.
     */
    private void start(Collection<String> allBlockedPackages, final Collection<String> allowedComponents) {
        logger.debug("[TimerPollingManualBlacklistManager][start] - begin");
        logger.debug("[TimerPollingManualBlacklistManager][start] Blocked pkgs: %s", ListJoiner.on(",").join(allBlockedPackages));

        // The handler is fully configured before the task is scheduled, because the first poll
        // runs with zero initial delay.
        manualBlacklistHandler.setEnabled(true);
        manualBlacklistHandler.setBlacklist(allBlockedPackages);
        manualBlacklistHandler.setAllowedLockdownActivities(allowedComponents);

        doPreStartOperations();

        // A new task is built on each start, but scheduleTask cancels the previous future first
        // when one is active, so repeated applies replace the poll instead of stacking polls.
        PollActivitiesTask task = new PollActivitiesTask(context, manualBlacklistHandler, setupHomeIntent(), topRunningComponent, logger);
        scheduledTaskHelper.scheduleTask(task, POLL_PERIOD_MILLIS);

        logger.debug("[TimerPollingManualBlacklistManager][start] - end");
    }

    /**
     * This method is called before start all tasks for blocking undesired apps.
     */
    protected void doPreStartOperations() {
    }

    /**
     * Stops the process of blocking undesired apps.
     */
    private synchronized void stop() {
        logger.debug("[TimerPollingManualBlacklistManager][stop] - begin");

        // The hook runs while the handler is still enabled and the task still scheduled.
        doPostStopOperations();

        manualBlacklistHandler.setEnabled(false);
        // killTask also unregisters the screen on/off receiver, so screen-on no longer resumes
        // polling after a stop.
        scheduledTaskHelper.killTask();

        logger.debug("[TimerPollingManualBlacklistManager][stop] - end");
    }

    /**
     * This method is called when blocking is being stopped, before the polling task is killed.
     */
    protected void doPostStopOperations() {
    }

    /**
     * Creates an {@link Intent} which opens the HOME screen.
     *
     * @return the created {@link Intent}.
     */
    private static Intent setupHomeIntent() {
        // A home-screen intent handed to PollActivitiesTask; FLAG_ACTIVITY_NEW_TASK is needed to
        // start an activity from a non-activity context.
        final Intent homeIntent = new Intent(Intent.ACTION_MAIN);
        homeIntent.addCategory(Intent.CATEGORY_HOME);
        homeIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        homeIntent.addFlags(Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
        return homeIntent;
    }
}
