package net.quaritor.mobicontrol.appcontrol.blacklist.manual;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.google.common.base.Optional;

import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import javax.inject.Inject;

import net.quaritor.mobicontrol.logging.Logger;
import net.quaritor.mobicontrol.featurecontrol.BroadcastReceiverHelper;

import org.jetbrains.annotations.NotNull;

/**
 * Runs one repeating task and pauses it while the screen is off. State goes DISABLED to RUNNING,
 * RUNNING and PAUSED alternate on screen off and on, and killTask returns it to DISABLED.
 */
public class ScheduledTaskHelper {
    private static final String PAUSE_INTENT = Intent.ACTION_SCREEN_OFF;
    private static final String RESUME_INTENT = Intent.ACTION_SCREEN_ON;

    private final ScheduledExecutorService executorService;
    private final Logger logger;

    private int pollPeriod;
    private Runnable task;
    private TaskState state;
    private Optional<? extends ScheduledFuture<?>> scheduledFuture;
    private final BroadcastReceiverHelper broadcastReceiverHelper;

    @Inject
    public ScheduledTaskHelper(
            @NotNull final ScheduledExecutorService executorService,
            @NotNull final Context context,
            @NotNull final Logger logger) {
        this.executorService = executorService;
        this.logger = logger;
        broadcastReceiverHelper = new BroadcastReceiverHelper(context);

        scheduledFuture = Optional.absent();
        state = TaskState.DISABLED;
    }

    /**
     * Kills the task and clears the BroadcastReceiverHelper.
     */
    public synchronized void killTask() {
        logger.debug("[ScheduledTaskWrapper][killTask] disabling scheduled task: %s", task);
        disableTask();
        broadcastReceiverHelper.unregister();
        state = TaskState.DISABLED;
    }

    /**
     * Pauses the scheduled task by calling disableTask.
     */
    public synchronized void pause() {
        if (state == TaskState.RUNNING) {
            logger.debug("[ScheduledTaskWrapper][pause] pausing scheduled task: %s", task);
            disableTask();
            state = TaskState.PAUSED;
        }
    }

    /**
     * Resumes the scheduled task - by scheduling the task using class fields.
     */
    public synchronized void resume() {
        if (state == TaskState.PAUSED) {
            logger.debug("[ScheduledTaskWrapper][resume] resuming scheduled task: %s", task);
            // State is PAUSED here, so scheduleTask cancels the old future instead of registering
            // a second screen receiver.
            scheduleTask(task, pollPeriod);
        }
    }

    /**
     * Schedules the given task.
     *
     * @param task       the given {@link Runnable}
     * @param pollPeriod period to wait in ms
     */
    public synchronized void scheduleTask(Runnable task, int pollPeriod) {
        logger.debug("[ScheduledTaskWrapper][scheduleTask] scheduling task: %s - poll period: %d", task, pollPeriod);
        this.task = task;
        this.pollPeriod = pollPeriod;

        // The screen receiver is registered only when leaving DISABLED. Otherwise the previous
        // future is cancelled, so at most one scheduled run of the task exists.
        if (state == TaskState.DISABLED) {
            createBroadcastReceiverWithIntentFilters();
        } else {
            disableTask();
        }

        // A zero initial delay runs the task at once. With a fixed delay, the period counts from
        // the end of each run, so slow runs do not overlap.
        scheduledFuture = Optional.of(executorService.scheduleWithFixedDelay(task, 0, pollPeriod, TimeUnit.MILLISECONDS));
        state = TaskState.RUNNING;
    }

    /**
     * Pause and Resume the ScheduledTaskWrapper according to the interception.
     *
     * @param intent the received {@link Intent}
     */
    public synchronized void processIntent(Intent intent) {
        if (intent.getAction().equals(PAUSE_INTENT)) {
            pause();
        } else if (intent.getAction().equals(RESUME_INTENT)) {
            resume();
        }
    }

    /**
     * Cancels the ScheduledFuture, if any, without interrupting a running execution.
     */
    private synchronized void disableTask() {
        if (scheduledFuture.isPresent()) {
            // cancel(false) lets a run already in progress finish, so the task can still execute
            // briefly after pause or kill.
            scheduledFuture.get().cancel(false);
        }
    }

    /**
     * Registers a BroadcastReceiver for the screen on and off broadcasts.
     */
    private void createBroadcastReceiverWithIntentFilters() {
        final IntentFilter intentFilters = new IntentFilter(RESUME_INTENT);
        intentFilters.addAction(PAUSE_INTENT);

        ManualBlacklistActivityReceiver broadcastReceiver = new ManualBlacklistActivityReceiver(this);
        broadcastReceiverHelper.register(broadcastReceiver, intentFilters);
    }

    /**
     * Checks if the task is running
     *
     * @return {@code true} if the task is in the running state, otherwise {@code false}.
     */
    public boolean isRunning() {
        return state == TaskState.RUNNING;
    }
}
