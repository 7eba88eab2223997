/*
 * Formats a storage volume by calling the system mount service over binder and reducing its result
 * code to a boolean. Every failure is logged and returned as false, so callers never see an
 * exception: a missing service, a throwing call or a code other than success.
 */
package net.quaritor.mobicontrol.sdcard.mount;

import android.os.RemoteException;
import android.os.ServiceManager;
import android.os.storage.IMountService;
import android.os.storage.StorageResultCode;

import com.google.inject.Inject;

import net.quaritor.mobicontrol.logging.Logger;

/**
 * Formats storage volumes through the device's mount service.
 */
public class MountStorage {
    private final Logger logger;

    @Inject
    public MountStorage(final Logger logger) {
        this.logger = logger;
    }

    /** True when the service formatted the volume. */
    public boolean format(final String path) {
        // The generated asInterface gives null when no "mount" service binder is found, which the
        // next check turns into false.
        final IMountService service = IMountService.Stub.asInterface(ServiceManager.getService("mount"));
        if (service == null) {
            logger.error("[MountStorage][format] - mount service not available");
            return false;
        }
        try {
            final int result = service.formatVolume(path);
            logger.info("[MountStorage][format] - %s: result %d", path, result);
            // Only OperationSucceeded counts. Any other result code, which is logged just above,
            // means false.
            return result == StorageResultCode.OperationSucceeded;
        } catch (final RemoteException e) {
            logger.error(e, "[MountStorage][format] - %s failed", path);
            return false;
        }
    }
}
