/*
 * Time source in milliseconds; Scheduler answers with System.currentTimeMillis, and awaitState
 * uses it for its deadlines.
 */
package net.quaritor.mobicontrol.schedule;

public interface Clock {
    long currentTimeMillis();
}
