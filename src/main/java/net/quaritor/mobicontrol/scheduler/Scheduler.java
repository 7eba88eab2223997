/*
 * Singleton that joins delayed callbacks to the injected Android Handler. schedule wraps a
 * listener in a Runnable posted with postDelayed, so onSchedule runs on the handler's thread after
 * at least delayMillis. currentTimeMillis gives wall-clock milliseconds for deadlines such as the
 * one in awaitState.
 */
package net.quaritor.mobicontrol.scheduler;

import android.os.Handler;

import com.google.inject.Inject;
import com.google.inject.Singleton;

import net.quaritor.mobicontrol.schedule.Clock;
import net.quaritor.mobicontrol.schedule.ScheduleListener;

/**
 * Runs listeners after a delay on the agent's main handler, and tells the time.
 */
@Singleton
public class Scheduler implements Clock {
    private final Handler handler;

    @Inject
    public Scheduler(final Handler handler) {
        this.handler = handler;
    }

    public void schedule(final long delayMillis, final ScheduleListener listener) {
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                listener.onSchedule();
            }
        }, delayMillis);
    }

    @Override
    public long currentTimeMillis() {
        return System.currentTimeMillis();
    }
}
