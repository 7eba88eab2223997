/*
 * A Guice module base that builds the three map bindings the dispatcher injects: code to handler,
 * code to provider, and type to strategy. configure creates the two integer-keyed binders through
 * their lazy getters. It then has the subclass fill a plain map of strategy classes and copies
 * that map into the strategy binder. Subclasses add handlers and providers by overriding the hooks
 * and calling the getters.
 */
package net.quaritor.comm.communication.module;

import com.google.inject.AbstractModule;
import com.google.inject.multibindings.MapBinder;

import java.util.EnumMap;
import java.util.Map;

import net.quaritor.comm.BinaryMessageStrategy;
import net.quaritor.comm.MessageType;
import net.quaritor.comm.handlers.CommMessageHandler;
import net.quaritor.comm.provider.MessageProvider;

/**
 * Binds what the dispatcher hands the management server's messages to: the handlers and message
 * providers by message type, and the binary message strategies by binary message type.
 */
public abstract class AbstractCommModule extends AbstractModule {
    /**
     * Each binder is created on first use and reused afterwards, so the hook and any later call
     * add to one binder per module.
     */
    private MapBinder<Integer, CommMessageHandler> messageHandlers;
    private MapBinder<Integer, MessageProvider> messageProviders;

    @Override
    protected void configure() {
        // The default hooks only create the binders, so an empty map is still bound for the
        // dispatcher; an override that never calls the getter leaves that map unbound.
        configureMessageHandlers();
        configureMessageProviders();
        // An EnumMap holds at most one strategy class per type, and a later put replaces the
        // earlier one, whereas two MapBinder entries for one key would fail when the injector is
        // created.
        final Map<MessageType, Class<? extends BinaryMessageStrategy>> strategies = new EnumMap<>(MessageType.class);
        configureBinaryMessageStrategies(strategies);
        final MapBinder<MessageType, BinaryMessageStrategy> binder =
                MapBinder.newMapBinder(binder(), MessageType.class, BinaryMessageStrategy.class);
        for (final Map.Entry<MessageType, Class<? extends BinaryMessageStrategy>> entry : strategies.entrySet()) {
            // Binding to a class lets Guice construct each strategy with its own injected
            // dependencies, such as the dispatcher provider or the traffic storage.
            binder.addBinding(entry.getKey()).to(entry.getValue());
        }
    }

    protected void configureMessageHandlers() {
        getMapBinderConfigureMessageHandlers();
    }

    protected void configureMessageProviders() {
        getMapBinderConfigureMessageProviders();
    }

    protected abstract void configureBinaryMessageStrategies(Map<MessageType, Class<? extends BinaryMessageStrategy>> mapBinder);

    protected MapBinder<Integer, CommMessageHandler> getMapBinderConfigureMessageHandlers() {
        if (messageHandlers == null) {
            messageHandlers = MapBinder.newMapBinder(binder(), Integer.class, CommMessageHandler.class);
        }
        return messageHandlers;
    }

    protected MapBinder<Integer, MessageProvider> getMapBinderConfigureMessageProviders() {
        if (messageProviders == null) {
            messageProviders = MapBinder.newMapBinder(binder(), Integer.class, MessageProvider.class);
        }
        return messageProviders;
    }
}
