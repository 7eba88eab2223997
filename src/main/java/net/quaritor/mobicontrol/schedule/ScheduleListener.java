/*
 * Callback that Scheduler.schedule runs on its handler once the delay has passed.
 */
package net.quaritor.mobicontrol.schedule;

public interface ScheduleListener {
    void onSchedule();
}
