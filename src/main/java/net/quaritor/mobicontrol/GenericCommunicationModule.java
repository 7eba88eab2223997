/*
 * Guice module that extends the base communication module. It adds message handlers under integer
 * ids, binary message strategies under message types, and a message provider under id 35, keeping
 * everything the base class binds.
 */
package net.quaritor.mobicontrol;

import com.google.inject.Singleton;

import java.util.Map;

import net.quaritor.comm.BinaryMessageStrategy;
import net.quaritor.comm.BtCertPfxStrategy;
import net.quaritor.comm.BtStatsReceivedStrategy;
import net.quaritor.comm.BtStatsRequestStrategy;
import net.quaritor.comm.CommMessage;
import net.quaritor.comm.MessageType;
import net.quaritor.comm.TemStatsReceivedStrategy;
import net.quaritor.comm.TemStatsRequestStrategy;
import net.quaritor.comm.communication.module.AbstractCommModule;
import net.quaritor.comm.provider.MessageProviderFactory;
import net.quaritor.comm.handlers.DeltaPackageListHandler;
import net.quaritor.comm.handlers.DeviceConfigHandler;
import net.quaritor.mobicontrol.stats.StatsHandler;
import net.quaritor.mobicontrol.module.EagerBinding;
import net.quaritor.mobicontrol.module.FeatureModule;

/**
 * Generic communication module host.
 */
@EagerBinding(true) @FeatureModule("comm")
public class GenericCommunicationModule extends AbstractCommModule {
    @Override
    protected void configureMessageHandlers() {
        // The base bindings go in first, and these ids are added next to them.
        super.configureMessageHandlers();

        // Each handler is a singleton per injector. Guice map binders reject a repeated key when
        // the injector is created, unless duplicates are permitted.
        getMapBinderConfigureMessageHandlers().addBinding(35).to(StatsHandler.class).in(Singleton.class);
        getMapBinderConfigureMessageHandlers().addBinding(24).to(DeltaPackageListHandler.class).in(Singleton.class);
        getMapBinderConfigureMessageHandlers().addBinding(23).to(DeviceConfigHandler.class).in(Singleton.class);
    }

    @Override
    protected void configureBinaryMessageStrategies(Map<MessageType, Class<? extends BinaryMessageStrategy>> mapBinder) {
        // Filled through Map.put, so putting the same message type again would replace the class
        // stored earlier.
        mapBinder.put(MessageType.BT_STATS_RECEIVED, BtStatsReceivedStrategy.class);
        mapBinder.put(MessageType.BT_STATS_REQUEST, BtStatsRequestStrategy.class);

        mapBinder.put(MessageType.TEM_STATS_RECEIVED, TemStatsReceivedStrategy.class);
        mapBinder.put(MessageType.TEM_STATS_REQUEST, TemStatsRequestStrategy.class);

        mapBinder.put(MessageType.BT_CERT_PFX, BtCertPfxStrategy.class);
    }

    @Override
    protected void configureMessageProviders() {
        super.configureMessageProviders();

        // Uses the same id 35 as StatsHandler, so that id gets both a handler and a provider built
        // by MessageProviderFactory for CommMessage.
        getMapBinderConfigureMessageProviders().addBinding(35).toInstance(MessageProviderFactory.create(CommMessage.class));
    }
}
