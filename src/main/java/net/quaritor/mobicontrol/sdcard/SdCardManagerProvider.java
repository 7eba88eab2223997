/*
 * Chooses an SdCardManager implementation from the device's vendor and SDK level, building a new
 * instance on every get call. Devices whose vendor is neither Vendor.MOTOROLA nor Vendor.ZEBRA
 * never reach the mount-service managers. For those two vendors the checks run from the newest SDK
 * down, so the first threshold met wins.
 */
package net.quaritor.mobicontrol.sdcard;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Build;

import com.google.inject.Inject;
import com.google.inject.Provider;

import net.quaritor.mobicontrol.agent.DeviceConfiguration;
import net.quaritor.mobicontrol.agent.Vendor;
import net.quaritor.mobicontrol.logging.Logger;
import net.quaritor.mobicontrol.scheduler.Scheduler;

/**
 * Picks the device's SD card manager. The privileged (Plus) agent on Motorola/Zebra devices reaches
 * the hidden mount service, through the calls its SDK level has; other devices see the app's own
 * storage from Android 5.0 on, and no volumes before.
 */
public class SdCardManagerProvider implements Provider<SdCardManager> {
    private final DeviceConfiguration device;
    private final Context context;
    private final Logger logger;
    private final Scheduler scheduler;

    @Inject
    public SdCardManagerProvider(final DeviceConfiguration device, final Context context, final Logger logger, final Scheduler scheduler) {
        this.device = device;
        this.context = context;
        this.logger = logger;
        this.scheduler = scheduler;
    }

    @Override
    public SdCardManager get() {
        final int sdk = device.getSdkVersion();
        // For example, another vendor at SDK 21 gets GenericSdCardManager, and at SDK 19 gets
        // NullSdCardManager.
        if (device.getVendor() != Vendor.MOTOROLA && device.getVendor() != Vendor.ZEBRA) {
            return sdk >= Build.VERSION_CODES.LOLLIPOP ? new GenericSdCardManager(context, logger) : new NullSdCardManager();
        }
        // Looked up only for the two vendors, since only their managers take it.
        final ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (sdk >= Build.VERSION_CODES.M) {
            return new UsbSdCardManager(activityManager, logger, scheduler, context);
        }
        // For example, SDK 21 or 22 is below M (23) but at least JELLY_BEAN_MR2 (18), so it gets
        // StorageVolumeSdCardManager.
        if (sdk >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            return new StorageVolumeSdCardManager(activityManager, logger, scheduler);
        }
        if (sdk >= Build.VERSION_CODES.JELLY_BEAN) {
            return new UnmountingSdCardManager(activityManager, logger, scheduler);
        }
        if (sdk >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            return new VolumeListSdCardManager(activityManager, logger, scheduler);
        }
        if (sdk >= Build.VERSION_CODES.HONEYCOMB) {
            // At SDK 11 to 13 the vendor decides: Vendor.MOTOROLA gets ExternalVolumeSdCardManager
            // and Vendor.ZEBRA gets MountServiceSdCardManager.
            return device.getVendor() == Vendor.MOTOROLA
                    ? new ExternalVolumeSdCardManager(activityManager, logger, scheduler)
                    : new MountServiceSdCardManager(activityManager, logger, scheduler);
        }
        // Reached only below HONEYCOMB (11).
        return new ReflectiveSdCardManager(activityManager, logger, scheduler);
    }
}
