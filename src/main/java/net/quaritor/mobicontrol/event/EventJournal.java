/*
 * Turns each journal entry into one informational EVENT_LOG message on the message bus; nothing is
 * buffered or stored locally.
 */
package net.quaritor.mobicontrol.event;

import com.google.inject.Inject;

import net.quaritor.comm.EventType;
import net.quaritor.mobicontrol.ds.message.DsMessage;
import net.quaritor.mobicontrol.ds.message.MessageLevel;
import net.quaritor.mobicontrol.messagebus.MessageBus;

/**
 * The device's event journal: each entry goes to the management server's log of the device.
 */
public class EventJournal {
    private final MessageBus messageBus;

    @Inject
    public EventJournal(final MessageBus messageBus) {
        this.messageBus = messageBus;
    }

    public void addEvent(final String event) {
        // Sends one message per call, always at INFO level, whatever the text.
        messageBus.sendMessage(DsMessage.make(event, EventType.EVENT_LOG, MessageLevel.INFO));
    }
}
