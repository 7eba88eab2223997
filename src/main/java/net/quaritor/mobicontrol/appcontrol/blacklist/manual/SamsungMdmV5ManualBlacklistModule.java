/*
 * Configures manual blacklisting for Samsung MDM 5, 5.5 and 5.7 devices on Lollipop or later. It
 * binds the Samsung application control manager and the Samsung processor as the default
 * ManualBlacklistProcessor. Separate processors are bound under the Polling and
 * SamsungSoftBlocking qualifiers. Polling is handled by the Lollipop timer-polling manager, with
 * ManualBlacklistChecker as the handler.
 */
package net.quaritor.mobicontrol.appcontrol.blacklist.manual;

import android.os.Build;

import javax.inject.Singleton;

import net.quaritor.mobicontrol.appcontrol.ApplicationControlManager;
import net.quaritor.mobicontrol.appcontrol.SamsungMdmV5ApplicationControlManager;
import net.quaritor.mobicontrol.agent.DeviceModel;
import net.quaritor.mobicontrol.agent.Vendor;
import net.quaritor.mobicontrol.module.ApiLevelFilter;
import net.quaritor.mobicontrol.module.DeviceModelFilter;
import net.quaritor.mobicontrol.module.FeatureModule;
import net.quaritor.mobicontrol.module.VendorFilter;

/**
 * All three filters must match for this module to be chosen.
 */
@DeviceModelFilter({DeviceModel.SAMSUNG_MDM5, DeviceModel.SAMSUNG_MDM55, DeviceModel.SAMSUNG_MDM57})
@ApiLevelFilter(min = Build.VERSION_CODES.LOLLIPOP)
@VendorFilter(Vendor.SAMSUNG)
@FeatureModule("manual-blacklist")
public class SamsungMdmV5ManualBlacklistModule extends EnterpriseBaseManualBlacklistModule {

    @Override
    protected void doConfigure() {
        bind(ApplicationControlManager.class).to(SamsungMdmV5ApplicationControlManager.class).in(Singleton.class);
    }

    @Override
    protected void bindManualBlacklistProcessor() {
        // This unqualified binding is separate from the two qualified ones below; Guice treats
        // each qualifier as a distinct key.
        bind(ManualBlacklistProcessor.class).to(SamsungMdmV5ManualBlacklistProcessor.class).in(Singleton.class);
    }

    @Override
    protected void bindPollingImplementation() {
        // Profiles marked for force polling or soft blocking go to these processors, so the
        // default processor's profile filter leaves them out.
        bind(ManualBlacklistProcessor.class).annotatedWith(Polling.class).to(SamsungMdmV5TimerPollingManualBlacklistProcessor.class).in(Singleton.class);
        bind(ManualBlacklistProcessor.class).annotatedWith(SamsungSoftBlocking.class).to(SamsungMdmV5SoftManualBlacklistProcessor.class).in(Singleton.class);

        // Uses the Lollipop timer-polling manager directly, not the Plus50 subclass.
        bind(ManualBlacklistManager.class).to(LpTimerPollingManualBlacklistManager.class).in(Singleton.class);
        bind(ManualBlacklistHandler.class).to(ManualBlacklistChecker.class).in(Singleton.class);
    }
}
