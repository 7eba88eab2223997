/*
 * The kinds of pending action; PendingActionManager filters its list and chooses workers by these
 * values.
 */
package net.quaritor.mobicontrol.pendingaction;

public enum PendingActionType {
    INSTALL_CERTIFICATE,
    CREDENTIAL_STORAGE_UNLOCK,
    EAS_GMAIL_START
}
