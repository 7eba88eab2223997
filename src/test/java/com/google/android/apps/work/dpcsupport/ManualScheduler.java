/*
 * Stands in for a ScheduledThreadPoolExecutor so that scheduled code runs on the test's own thread
 * and no wall-clock waiting is needed. Timeouts fire only when a test calls runDelayed.
 */
package com.google.android.apps.work.dpcsupport;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/** Runs tasks at once on the caller's thread; delayed tasks wait for {@link #runDelayed}. */
class ManualScheduler extends ScheduledThreadPoolExecutor {

    private final List<Map.Entry<Long, Runnable>> delayed = new ArrayList<>();

    ManualScheduler() {
        // No pool threads are needed, because schedule is overridden and never hands work to the
        // executor.
        super(0);
    }

    @Override
    public ScheduledFuture<?> schedule(Runnable task, long delay, TimeUnit unit) {
        if (delay == 0) {
            task.run();
        } else {
            delayed.add(Map.entry(unit.toMillis(delay), task));
        }
        // No future is returned, so nothing can cancel a task through this scheduler.
        return null;
    }

    /** Runs the tasks delayed by at most {@code millis}, soonest first. */
    void runDelayed(long millis) {
        List<Map.Entry<Long, Runnable>> due = new ArrayList<>();
        for (Map.Entry<Long, Runnable> entry : delayed) {
            if (entry.getKey() <= millis) {
                due.add(entry);
            }
        }
        // Due tasks are removed before any of them runs, so tasks they schedule wait for a later
        // call. Delays are not summed: with tasks at 10000 and 30000, runDelayed(10000) runs only
        // the first, and a second runDelayed(10000) still leaves the 30000 one.
        delayed.removeAll(due);
        due.sort(Map.Entry.comparingByKey());
        for (Map.Entry<Long, Runnable> entry : due) {
            entry.getValue().run();
        }
    }
}
