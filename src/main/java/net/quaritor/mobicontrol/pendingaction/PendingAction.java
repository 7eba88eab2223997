package net.quaritor.mobicontrol.pendingaction;

/**
 * Something the user has to do on the device, shown with a label and a detail.
 */
public final class PendingAction {
    private final PendingActionType type;
    private final String label;
    private final String detail;

    public PendingAction(final PendingActionType type, final String label, final String detail) {
        this.type = type;
        this.label = label;
        this.detail = detail;
    }

    public PendingActionType getType() {
        return type;
    }

    @Override
    public String toString() {
        return type + ": " + label + " (" + detail + ')';
    }
}
