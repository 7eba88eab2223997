/*
 * Keeps receivers per destination and hands each message to them in registration order. A
 * receiver's MessageException or runtime exception goes to the message handler and does not stop
 * the remaining receivers. registerManaged adapts annotated public methods into receivers by
 * reflection, matching on action as well as destination.
 */
package net.quaritor.mobicontrol.messagebus;

import android.os.Handler;

import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import net.quaritor.mobicontrol.logging.Logger;

/**
 * Delivers messages to the receivers registered for their destination. post delivers later on
 * the handler's thread, in posting order; sendMessage delivers at once on the caller's thread.
 */
@Singleton
public class MessageBus {
    private final Handler handler;
    private final Logger logger;
    /**
     * The concurrent map and copy-on-write lists let threads register or unregister while a
     * delivery iterates; that delivery sees the list as it was when iteration began.
     */
    private final Map<String, List<MessageReceiver>> receivers = new ConcurrentHashMap<>();

    @Inject
    public MessageBus(final Handler handler, final Logger logger) {
        this.handler = handler;
        this.logger = logger;
    }

    public void registerListener(final String destination, final MessageReceiver receiver) {
        // Registering the same receiver twice delivers each message to it twice; unregister
        // removes one occurrence.
        receivers.computeIfAbsent(destination, key -> new CopyOnWriteArrayList<>()).add(receiver);
    }

    public void unregisterListener(final String destination, final MessageReceiver receiver) {
        final List<MessageReceiver> list = receivers.get(destination);
        if (list != null) {
            // An emptied list stays in the map; delivery then finds zero receivers.
            list.remove(receiver);
        }
    }

    public void post(final String destination) {
        post(Message.create(destination));
    }

    public void post(final Message message) {
        post(message, MessageHandler.create());
    }

    public void post(final Message message, final MessageHandler messageHandler) {
        // Runs on the handler's thread, with the given failure handler kept for that later
        // delivery.
        handler.post(new Runnable() {
            @Override
            public void run() {
                deliver(message, messageHandler);
            }
        });
    }

    public void sendMessage(final Message message) {
        // Runs on the caller's thread before returning, with a new default failure handler.
        deliver(message, MessageHandler.create());
    }

    private void deliver(final Message message, final MessageHandler messageHandler) {
        final List<MessageReceiver> list = receivers.get(message.getDestination());
        logger.debug("[MessageBus][deliver] %s to %d receiver(s)", message, list == null ? 0 : list.size());
        if (list == null) {
            return;
        }
        // Errors are not caught and propagate out of delivery, skipping the remaining receivers.
        for (final MessageReceiver receiver : list) {
            try {
                receiver.receive(message);
            } catch (final MessageException | RuntimeException e) {
                messageHandler.onFailure(message, receiver, e);
            }
        }
    }

    /**
     * Registers each EventTriggers method of a Managed object for the messages its filters match.
     * A method takes no argument or the message.
     */
    public void registerManaged(final Object managed) {
        // getMethods sees only public methods, inherited ones included; the Managed mark is not
        // checked here.
        for (final Method method : managed.getClass().getMethods()) {
            final EventTriggers triggers = method.getAnnotation(EventTriggers.class);
            if (triggers == null) {
                continue;
            }
            for (final EventFilter filter : triggers.value()) {
                registerListener(filter.value(), new MessageReceiver() {
                    @Override
                    public void receive(final Message message) throws MessageException {
                        // Otherwise actions must be equal, so a message with a null action reaches
                        // only filters with an empty action.
                        if (filter.action().isEmpty() || filter.action().equals(message.getAction())) {
                            invoke(managed, method, message);
                        }
                    }

                    @Override
                    public String toString() {
                        // Names the receiver in failure logs as class and method.
                        return managed.getClass().getSimpleName() + '.' + method.getName();
                    }
                });
            }
        }
    }

    private static void invoke(final Object target, final Method method, final Message message) throws MessageException {
        try {
            if (method.getParameterTypes().length == 0) {
                method.invoke(target);
            } else {
                // A method with more parameters, or one not taking a Message, makes invoke throw
                // IllegalArgumentException, which delivery treats as a receiver failure.
                method.invoke(target, message);
            }
        } catch (final IllegalAccessException e) {
            throw new MessageException("cannot call " + method, e);
        } catch (final InvocationTargetException e) {
            // The method's own exception is unwrapped and kept as the cause.
            throw new MessageException(method + " failed", e.getCause());
        }
    }
}
