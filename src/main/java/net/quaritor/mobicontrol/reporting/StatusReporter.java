/*
 * Builds a status line and sends it as a FEATURE_STATUS message on the bus. Only
 * StatusCode.FAILURE goes out at ERROR level; UNDEFINED and SUCCESS go out at INFO.
 */
package net.quaritor.mobicontrol.reporting;

import com.google.inject.Inject;

import net.quaritor.comm.EventType;
import net.quaritor.mobicontrol.ds.message.DsMessage;
import net.quaritor.mobicontrol.ds.message.MessageLevel;
import net.quaritor.mobicontrol.messagebus.MessageBus;

/**
 * Reports the status of a configured item (e.g. an Exchange account by its id) to the management
 * server, with a detail; an item reported without a status goes back to UNDEFINED.
 */
public class StatusReporter {
    private final MessageBus messageBus;

    @Inject
    public StatusReporter(final MessageBus messageBus) {
        this.messageBus = messageBus;
    }

    public void report(final StatusType type, final String detail, final StatusCode code) {
        // With no id, the empty string drops out of the text along with its space.
        report(type, "", detail, code);
    }

    public void report(final StatusType type, final String id, final String detail) {
        report(type, id, detail, StatusCode.UNDEFINED);
    }

    public void report(final StatusType type, final String id, final String detail, final StatusCode code) {
        // Empty parts and their spaces are left out: (Exchange, acc1, empty detail, SUCCESS) gives
        // Exchange acc1: SUCCESS. id and detail must not be null, since isEmpty is called on them.
        final String text = type + (id.isEmpty() ? "" : " " + id) + (detail.isEmpty() ? "" : " " + detail) + ": " + code;
        messageBus.sendMessage(DsMessage.make(text, EventType.FEATURE_STATUS,
                code == StatusCode.FAILURE ? MessageLevel.ERROR : MessageLevel.INFO));
    }
}
