/*
 * Routes e-mail feature events to the pending-action manager or the status reporter, choosing by
 * the runtime class of the data passed in. remove withdraws the pending actions of any feature
 * type that has them.
 */
package net.quaritor.mobicontrol.email.common.notification;

import com.google.inject.Inject;

import net.quaritor.mobicontrol.email.EmailConfig;
import net.quaritor.mobicontrol.pendingaction.PendingAction;
import net.quaritor.mobicontrol.pendingaction.PendingActionManager;
import net.quaritor.mobicontrol.reporting.StatusCode;
import net.quaritor.mobicontrol.reporting.StatusReporter;
import net.quaritor.mobicontrol.reporting.StatusType;

/**
 * Tells of an e-mail feature's state: a pending action is raised for the user; an account that
 * still waits (for missing data, or for the user to select its certificate) is reported as failed
 * with the feature's type; an account id alone is reported as set up.
 */
public class FeatureNotifier {
    private final PendingActionManager pendingActionManager;
    private final StatusReporter statusReporter;

    @Inject
    public FeatureNotifier(final PendingActionManager pendingActionManager, final StatusReporter statusReporter) {
        this.pendingActionManager = pendingActionManager;
        this.statusReporter = statusReporter;
    }

    public void notify(final FeatureType type, final Object data) {
        // The checks run in this order, so an object that is both a PendingAction and an
        // EmailConfig is only queued as an action.
        if (data instanceof PendingAction) {
            pendingActionManager.addPendingAction((PendingAction) data);
        } else if (data instanceof EmailConfig) {
            statusReporter.report(StatusType.Exchange, ((EmailConfig) data).getId(), type.name(), StatusCode.FAILURE);
        } else {
            // Any other value, null included, is reported as a success with String.valueOf as its
            // id, so null data gives the text "null".
            statusReporter.report(StatusType.Exchange, String.valueOf(data), type.name(), StatusCode.SUCCESS);
        }
    }

    public void remove(final FeatureType type) {
        // Only GMAIL_START carries an action type, so for every other type this does nothing.
        if (type.getPendingActionType() != null) {
            pendingActionManager.removePendingActions(type.getPendingActionType());
        }
    }
}
