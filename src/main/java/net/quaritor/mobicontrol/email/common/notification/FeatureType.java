/*
 * Kinds of e-mail feature notification; only GMAIL_START is tied to a pending-action type, the one
 * ExchangeModule routes to ExchangeProcessor.
 */
package net.quaritor.mobicontrol.email.common.notification;

import net.quaritor.mobicontrol.pendingaction.PendingActionType;

/**
 * What an e-mail feature notifies of; a type raised as a pending action names its action type.
 */
public enum FeatureType {
    EXCHANGE(null),
    EXCHANGE_SELECT_CERTIFICATE(null),
    GMAIL(null),
    GMAIL_START(PendingActionType.EAS_GMAIL_START);

    private final PendingActionType pendingActionType;

    FeatureType(final PendingActionType pendingActionType) {
        this.pendingActionType = pendingActionType;
    }

    /**
     * Null for every type but GMAIL_START; callers must check it before use, as
     * FeatureNotifier.remove does.
     */
    public PendingActionType getPendingActionType() {
        return pendingActionType;
    }
}
