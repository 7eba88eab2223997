/*
 * On generic-vendor devices from Android 6.0 (API 23) on, sets
 * Generic60NetworkTrafficProcessMonitor as the monitor class. Every other binding comes from
 * TrafficCollectionModule.
 */
package net.quaritor.mobicontrol.datacollection.item.traffic;

import android.os.Build;

import net.quaritor.mobicontrol.agent.Vendor;
import net.quaritor.mobicontrol.module.ApiLevelFilter;
import net.quaritor.mobicontrol.module.FeatureModule;
import net.quaritor.mobicontrol.module.VendorFilter;

@FeatureModule("traffic-collection")
@VendorFilter(Vendor.GENERIC)
@ApiLevelFilter(min = Build.VERSION_CODES.M)
public class Generic60TrafficCollectionModule extends TrafficCollectionModule {
    @Override
    protected Class<? extends NetworkTrafficMonitor> getMonitorClass() {
        // The base provider method calls this, so this is the class that gets created.
        return Generic60NetworkTrafficProcessMonitor.class;
    }
}
