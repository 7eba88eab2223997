/*
 * Builds the mount list by calling getVolumeList on the mount service through reflection. The
 * method is looked up by name at run time and its return type is checked before it is invoked.
 * Every listed path becomes a volume flagged as not emulated and removable; with no paths, the
 * primary external storage directory is used instead. The labeled block refreshMounts lets each
 * early exit skip the rebuild while the method still returns the base-class result.
 */
package net.quaritor.mobicontrol.sdcard;

import android.app.ActivityManager;
import android.os.Environment;
import android.os.storage.IMountService;
import android.os.storage.StorageResultCode;

import net.quaritor.mobicontrol.logging.Logger;
import net.quaritor.mobicontrol.scheduler.Scheduler;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Collections;

public class ReflectiveSdCardManager extends SdCardManagerBase {
    public static final String errorListingMounts = "Error listing mounts";

    public ReflectiveSdCardManager(final ActivityManager activityManager, final Logger logger, final Scheduler scheduler) {
        super(activityManager, logger, scheduler);
    }

    protected IMountService getMountService() {
        return (IMountService)getService();
    }

    @Override
    protected boolean refresh(final boolean force) throws SdCardException {
        // This is computed first and returned at the end, so the result is the base-class result
        // whether or not the list was rebuilt.
        final boolean refresh = super.refresh(false);
        refreshMounts: {
            try {
                // Either the base refresh failed or no rebuild was asked for, and in both cases
                // the list is left untouched.
                if(!refresh || !force) {
                    break refreshMounts;
                }
                // The list is cleared before the reflective lookup, so if the lookup or the call
                // throws, the list stays empty.
                this.getMountList().clear();
                final Method declaredMethod = Class.forName("android.os.storage.IMountService").getMethod("getVolumeList", new Class[0]);
                // This guards the cast below: a getVolumeList with any other return type is
                // rejected before it is invoked.
                if(!declaredMethod.getReturnType().equals(String[].class)) {
                    throw new SdCardException("Error listing mounts (bad method)");
                }
                // A null or empty result falls through to the single default volume after the if.
                final String[] array = (String[])declaredMethod.invoke(this.getMountService(), new Object[0]);
                if(array != null && array.length != 0) {
                    for(final String path : array) {
                        // Every reported path is treated as removable and not emulated; no
                        // per-volume query is made.
                        this.getMountList().add(new SdCardVolume(this, new File(path), false, true, this.getLogger()));
                    }
                    Collections.sort(this.getMountList());
                    break refreshMounts;
                }
                // This is the fallback when the service returns null or no paths: one volume at
                // the primary external storage directory.
                this.getMountList().add(new SdCardVolume(this, Environment.getExternalStorageDirectory(), false, true, this.getLogger()));
            }
            catch(IllegalAccessException e) {
                throw new SdCardException("Error listing mounts", e);
            }
            catch(InvocationTargetException e) {
                throw new SdCardException("Error listing mounts", e);
            }
            catch(ClassNotFoundException e) {
                throw new SdCardException("Error listing mounts", e);
            }
            catch(NoSuchMethodException e) {
                throw new SdCardException("Error listing mounts", e);
            }
            catch(RuntimeException e) {
                // This covers runtime failures such as a NullPointerException from invoke when the
                // mount service is null.
                throw new SdCardException("Error listing mounts", e);
            }
        }
        return refresh;
    }

    @Override
    protected SdCardResult toResultCode(final int resultCode) {
        SdCardResult result;
        // This is the same mapping as in MountServiceSdCardManager: only OperationSucceeded is
        // handled here.
        if(resultCode == StorageResultCode.OperationSucceeded) {
            result = SdCardResult.SD_CARD_RESULT_SUCCEEDED;
        }
        else {
            result = super.toResultCode(resultCode);
        }
        return result;
    }

    @Override
    protected void killProcess(final ActivityManager activityManager, final String process) {
        activityManager.killBackgroundProcesses(process);
    }
}
