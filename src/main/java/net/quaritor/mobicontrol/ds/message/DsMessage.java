/*
 * Builds message-bus messages addressed to the management-server sender, with the text, event type
 * and level packed as string extras under fixed keys.
 */
package net.quaritor.mobicontrol.ds.message;

import android.os.Bundle;

import net.quaritor.comm.EventType;
import net.quaritor.mobicontrol.messagebus.Message;

/**
 * A message for the management (deployment) server: the bus hands it to whatever sends to the
 * server, which listens on DESTINATION.
 */
public final class DsMessage {
    public static final String DESTINATION = "net.quaritor.mobicontrol.ds.SEND_MESSAGE";
    public static final String TEXT = "text";
    public static final String EVENT_TYPE = "event_type";
    public static final String LEVEL = "level";

    private DsMessage() {
    }

    public static Message make(final String text, final EventType eventType, final MessageLevel level) {
        final Bundle extras = new Bundle();
        extras.putString(TEXT, text);
        // eventType and level are stored by name(), so neither may be null.
        extras.putString(EVENT_TYPE, eventType.name());
        extras.putString(LEVEL, level.name());
        // The event type's name doubles as the message action.
        return Message.create(DESTINATION, eventType.name(), extras);
    }
}
