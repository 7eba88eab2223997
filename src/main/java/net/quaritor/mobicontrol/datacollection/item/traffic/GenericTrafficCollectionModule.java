/*
 * For generic-vendor devices, replaces the default monitor with
 * GenericNetworkTrafficProcessMonitor. The base module supplies the other bindings.
 */
package net.quaritor.mobicontrol.datacollection.item.traffic;

import net.quaritor.mobicontrol.agent.Vendor;
import net.quaritor.mobicontrol.module.FeatureModule;
import net.quaritor.mobicontrol.module.VendorFilter;

@FeatureModule("traffic-collection")
@VendorFilter(Vendor.GENERIC)
public class GenericTrafficCollectionModule extends TrafficCollectionModule {
    @Override
    protected Class<? extends NetworkTrafficMonitor> getMonitorClass() {
        return GenericNetworkTrafficProcessMonitor.class;
    }
}
