/*
 * Sends one FEATURE_STATUS message per call, with text such as Certificate wifi-ca: FAILURE. The
 * level is INFO only for ReportStatus.SUCCESS and ERROR otherwise. The enums print by constant
 * name, so renaming a constant changes the text the server receives.
 */
package net.quaritor.mobicontrol.reporting;

import com.google.inject.Inject;

import net.quaritor.comm.EventType;
import net.quaritor.mobicontrol.ds.message.DsMessage;
import net.quaritor.mobicontrol.ds.message.MessageLevel;
import net.quaritor.mobicontrol.messagebus.MessageBus;

/**
 * Reports the outcome of a feature's work on an item to the management server.
 */
public class FeatureReporter {
    private final MessageBus messageBus;

    @Inject
    public FeatureReporter(final MessageBus messageBus) {
        this.messageBus = messageBus;
    }

    public void report(final FeatureType type, final String name, final ReportStatus status) {
        messageBus.sendMessage(DsMessage.make(type + " " + name + ": " + status, EventType.FEATURE_STATUS,
                status == ReportStatus.SUCCESS ? MessageLevel.INFO : MessageLevel.ERROR));
    }
}
