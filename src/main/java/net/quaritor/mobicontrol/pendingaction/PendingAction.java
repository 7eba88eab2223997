/*
 * Holds one user-facing task for PendingActionManager. Everything is fixed at construction except
 * the id, which can be set later and appears in toString only once present.
 */
package net.quaritor.mobicontrol.pendingaction;

import net.quaritor.mobicontrol.messagebus.Message;

/**
 * Something the user has to do on the device, shown with a label and a detail; it may carry the
 * bus message that does it, and an id.
 */
public final class PendingAction {
    private final PendingActionType type;
    private final String label;
    private final String detail;
    private final Message message;
    private String id;

    public PendingAction(final PendingActionType type, final String label, final String detail) {
        // Leaves the bus message null, so getMessage returns null for such actions.
        this(type, label, detail, null);
    }

    public PendingAction(final PendingActionType type, final String label, final String detail, final Message message) {
        this.type = type;
        this.label = label;
        this.detail = detail;
        this.message = message;
    }

    public Message getMessage() {
        return message;
    }

    public void setId(final String id) {
        this.id = id;
    }

    public PendingActionType getType() {
        return type;
    }

    @Override
    public String toString() {
        // With type INSTALL_CERTIFICATE, id "7", label "Certificate" and detail "wifi.pem" this
        // gives "INSTALL_CERTIFICATE 7: Certificate (wifi.pem)"; without an id the " 7" is left
        // out.
        return type + (id == null ? "" : " " + id) + ": " + label + " (" + detail + ')';
    }
}
