/*
 * The three states of the polling task: off, running, or paused without being switched off.
 */
package net.quaritor.mobicontrol.appcontrol.blacklist.manual;

/**
 * The states of the task ScheduledTaskHelper runs.
 */
public enum TaskState {
    DISABLED,
    RUNNING,
    PAUSED
}
