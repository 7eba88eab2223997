/*
 * Declares the manual-blacklist feature module, annotated with Sony vendor, Lollipop-or-later API
 * level and two device-model filters; its empty body takes every binding from
 * LpPollingTimerManualBlacklistModule.
 */
package net.quaritor.mobicontrol.appcontrol.blacklist.manual;

import android.os.Build;

import net.quaritor.mobicontrol.agent.Vendor;
import net.quaritor.mobicontrol.agent.DeviceModel;
import net.quaritor.mobicontrol.module.DeviceModelFilter;
import net.quaritor.mobicontrol.module.ApiLevelFilter;
import net.quaritor.mobicontrol.module.VendorFilter;
import net.quaritor.mobicontrol.module.FeatureModule;

@FeatureModule("manual-blacklist")
@VendorFilter({Vendor.SONY})
@ApiLevelFilter(min = Build.VERSION_CODES.LOLLIPOP)
@DeviceModelFilter({DeviceModel.SONY_MDM2, DeviceModel.SONY_MDM3})
public class Sony50ManualBlacklistModule extends LpPollingTimerManualBlacklistModule {

}
