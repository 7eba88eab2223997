/*
 * Wraps plain text in a DEVICE_ERROR message at ERROR level and hands it to the message bus, one
 * message per call, with the text unchanged.
 */
package net.quaritor.mobicontrol.reporting;

import com.google.inject.Inject;

import net.quaritor.comm.EventType;
import net.quaritor.mobicontrol.ds.message.DsMessage;
import net.quaritor.mobicontrol.ds.message.MessageLevel;
import net.quaritor.mobicontrol.messagebus.MessageBus;

/**
 * Reports an error to the management server.
 */
public class ErrorReporter {
    private final MessageBus messageBus;

    @Inject
    public ErrorReporter(final MessageBus messageBus) {
        this.messageBus = messageBus;
    }

    public void report(final String message) {
        messageBus.sendMessage(DsMessage.make(message, EventType.DEVICE_ERROR, MessageLevel.ERROR));
    }
}
