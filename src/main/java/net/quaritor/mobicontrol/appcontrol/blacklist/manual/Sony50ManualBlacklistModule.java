package net.quaritor.mobicontrol.appcontrol.blacklist.manual;

import net.quaritor.mobicontrol.device.Vendor;
import net.quaritor.mobicontrol.device.DeviceModel;
import net.quaritor.mobicontrol.module.DeviceModelFilter;
import net.quaritor.mobicontrol.module.ApiLevelFilter;
import net.quaritor.mobicontrol.module.VendorFilter;
import net.quaritor.mobicontrol.module.FeatureModule;

/**
 * Enables manual blacklisting through the polling-timer module only on Sony MDM2 and MDM3 devices
 * at API level 21 or higher.
 */
@FeatureModule(name = "manual-blacklist")
@VendorFilter(vendorType = {Vendor.SONY})
@ApiLevelFilter(minVersion = 21)
@DeviceModelFilter(deviceModel = {DeviceModel.SONY_MDM2, DeviceModel.SONY_MDM3})
public class Sony50ManualBlacklistModule extends LpPollingTimerManualBlacklistModule {

}
