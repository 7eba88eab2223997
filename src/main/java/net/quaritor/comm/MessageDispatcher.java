/*
 * Routes each incoming message by its code. A registered handler takes priority over a binary
 * strategy for the same code, and providers only shape the messages given to handlers. Replies
 * leave through the message bus. Only messages reaching a strategy are counted, and two of those
 * strategies read and clear the counts through this singleton. Malformed payloads and unknown
 * codes are logged and dropped without a reply.
 */
package net.quaritor.comm;

import android.os.Bundle;

import com.google.common.base.Optional;
import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.io.IOException;
import java.util.EnumMap;
import java.util.Map;

import net.quaritor.comm.handlers.CommMessageHandler;
import net.quaritor.comm.provider.MessageProvider;
import net.quaritor.mobicontrol.logging.Logger;
import net.quaritor.mobicontrol.messagebus.Message;
import net.quaritor.mobicontrol.messagebus.MessageBus;

/**
 * Hands a message from the management server to the handler registered for its type (made by the
 * type's provider, when there is one), else to the strategy of its binary message type, and sends
 * the reply back (a message to DESTINATION with the extras TYPE and PAYLOAD). It counts the binary
 * messages of each type.
 */
@Singleton
public class MessageDispatcher {
    public static final String DESTINATION = "net.quaritor.comm.SEND_MESSAGE";
    public static final String TYPE = "type";
    public static final String PAYLOAD = "payload";

    /**
     * Keyed by raw message code; a provider for a code is consulted only when a handler for that
     * same code exists.
     */
    private final Map<Integer, CommMessageHandler> handlers;
    private final Map<Integer, MessageProvider> providers;
    private final Map<MessageType, BinaryMessageStrategy> strategies;
    private final MessageBus messageBus;
    private final Logger logger;
    /**
     * Guarded by this object's monitor through the three synchronized methods; receive itself is
     * not synchronized.
     */
    private final Map<MessageType, Integer> binaryCounts = new EnumMap<>(MessageType.class);

    @Inject
    public MessageDispatcher(final Map<Integer, CommMessageHandler> handlers,
                             final Map<Integer, MessageProvider> providers,
                             final Map<MessageType, BinaryMessageStrategy> strategies,
                             final MessageBus messageBus,
                             final Logger logger) {
        this.handlers = handlers;
        this.providers = providers;
        this.strategies = strategies;
        this.messageBus = messageBus;
        this.logger = logger;
    }

    public void receive(final int type, final byte[] payload) {
        // Looked up for every message, including those a handler takes; codes 50 to 54 map to a
        // binary type and any other code gives absent.
        final Optional<MessageType> binaryType = MessageType.fromCode(type);
        final Optional<CommMessage> reply;
        try {
            // Checking handlers first means a handler registered for, say, code 54 would take that
            // message, and the certificate strategy would then never run or be counted.
            if (handlers.containsKey(type)) {
                final CommMessage message = providers.containsKey(type)
                        ? providers.get(type).read(type, payload) : new CommMessage(type, payload);
                reply = handlers.get(type).handle(message);
            } else if (binaryType.isPresent() && strategies.containsKey(binaryType.get())) {
                // Counting happens before process, so the stats request sees itself counted, and
                // the stats acknowledgement clears its own count along with the rest.
                count(binaryType.get());
                reply = strategies.get(binaryType.get()).process(new CommMessage(type, payload));
            } else {
                logger.warn("[MessageDispatcher][receive] no handler for message type %d", type);
                return;
            }
        } catch (final IOException e) {
            logger.error(e, "[MessageDispatcher][receive] message type %d is malformed", type);
            return;
        }
        // An absent reply, as returned by the acknowledgement strategies and the config handler,
        // sends nothing on the bus.
        if (reply.isPresent()) {
            final Bundle extras = new Bundle();
            extras.putInt(TYPE, reply.get().getType());
            extras.putByteArray(PAYLOAD, reply.get().getPayload());
            messageBus.sendMessage(Message.create(DESTINATION, null, extras));
        }
    }

    public synchronized Map<MessageType, Integer> getBinaryCounts() {
        // Returns a copy, so callers can iterate without holding the lock; counts made afterwards
        // do not show in it.
        return new EnumMap<>(binaryCounts);
    }

    public synchronized void resetBinaryCounts() {
        binaryCounts.clear();
    }

    private synchronized void count(final MessageType type) {
        // Starts a type at 1 and then increments it. Because this method and the reset share the
        // monitor, a count made during a reset lands either before the clear or after it.
        binaryCounts.put(type, binaryCounts.containsKey(type) ? binaryCounts.get(type) + 1 : 1);
    }
}
