/*
 * Keeps an in-memory list of pending actions guarded by the instance lock, and adding, filtering
 * and removing all go through it. execute only looks up and runs a worker and leaves the list
 * untouched.
 */
package net.quaritor.mobicontrol.pendingaction;

import com.google.inject.Inject;
import com.google.inject.Provider;
import com.google.inject.Singleton;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.quaritor.mobicontrol.logging.Logger;

/**
 * The actions waiting for the user. Taking one up runs the worker bound for its type; the workers
 * are made when first needed, since they depend on the features that add actions here.
 */
@Singleton
public class PendingActionManager {
    private final Provider<Map<PendingActionType, PendingActionWorker>> workers;
    private final Logger logger;
    /**
     * Kept in insertion order and may hold duplicates; only removePendingActions takes entries
     * out, by type.
     */
    private final List<PendingAction> actions = new ArrayList<>();

    @Inject
    public PendingActionManager(final Provider<Map<PendingActionType, PendingActionWorker>> workers, final Logger logger) {
        this.workers = workers;
        this.logger = logger;
    }

    public synchronized void addPendingAction(final PendingAction action) {
        actions.add(action);
        logger.info("[PendingActionManager][addPendingAction] - %s", action);
    }

    /**
     * Returns a new list, so a caller can iterate it while other threads add actions.
     */
    public synchronized List<PendingAction> getPendingActionsByType(final PendingActionType type) {
        final List<PendingAction> found = new ArrayList<>();
        for (final PendingAction action : actions) {
            if (action.getType() == type) {
                found.add(action);
            }
        }
        return found;
    }

    public synchronized void removePendingActions(final PendingActionType type) {
        // The lock is reentrant, so the nested synchronized lookup works. removeAll drops every
        // occurrence, duplicates included, and matches by identity because PendingAction keeps
        // Object equality.
        actions.removeAll(getPendingActionsByType(type));
    }

    /** Runs the worker of the action's type; false when none is bound. */
    public boolean execute(final PendingAction action) {
        // The map is fetched from the provider on every call rather than held, and an unbound type
        // gives null here.
        final PendingActionWorker worker = workers.get().get(action.getType());
        if (worker == null) {
            logger.error("[PendingActionManager][execute] - no worker for %s", action.getType());
            return false;
        }
        worker.execute(action);
        return true;
    }
}
