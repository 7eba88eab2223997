/*
 * PendingActionManager.execute finds the implementation for an action's type and passes the action
 * here.
 */
package net.quaritor.mobicontrol.pendingaction;

/**
 * Does a pending action's work when the user takes it up; bound per action type.
 */
public interface PendingActionWorker {
    void execute(PendingAction action);
}
