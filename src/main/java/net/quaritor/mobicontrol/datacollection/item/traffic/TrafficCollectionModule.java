/*
 * Binds the traffic-collection pieces, each as one shared instance, and provides the
 * TrafficCollector as a monitor that is already started. Subclasses change only getMonitorClass.
 * Because provideTrafficCollector calls it virtually, the subclass's monitor is the one the
 * injector builds.
 */
package net.quaritor.mobicontrol.datacollection.item.traffic;

import com.google.inject.Injector;
import com.google.inject.Provides;
import com.google.inject.Singleton;

import net.quaritor.mobicontrol.datacollection.item.netstats.Plus40TrafficSnapshotCollector;
import net.quaritor.mobicontrol.datacollection.item.traffic.helpers.SnapshotCollector;
import net.quaritor.mobicontrol.module.BindingModule;
import net.quaritor.mobicontrol.module.FeatureModule;
import net.quaritor.mobicontrol.schedule.Clock;
import net.quaritor.mobicontrol.scheduler.Scheduler;

/**
 * Cellular traffic collection: the device's network statistics, the stored baseline and totals,
 * and the monitor the profile selects, started when the injector makes it.
 */
@FeatureModule("traffic-collection")
public class TrafficCollectionModule extends BindingModule {
    @Override
    protected void configure() {
        bind(SnapshotCollector.class).to(Plus40TrafficSnapshotCollector.class).in(Singleton.class);
        bind(TrafficSnapshotStorage.class).in(Singleton.class);
        bind(NetworkTrafficSerializer.class).in(Singleton.class);
        bind(Clock.class).to(Scheduler.class).in(Singleton.class);
    }

    /**
     * The returned class must be a TrafficCollector, since the provider below assigns its instance
     * to one.
     */
    protected Class<? extends NetworkTrafficMonitor> getMonitorClass() {
        return DefaultNetworkTrafficMonitor.class;
    }

    @Provides
    @Singleton
    TrafficCollector provideTrafficCollector(final Injector injector) {
        // Started here only once, because the provider is singleton-scoped, so whoever injects it
        // gets a running monitor.
        final TrafficCollector collector = injector.getInstance(getMonitorClass());
        collector.start(null, null);
        return collector;
    }
}
