/*
 * Lists volumes with a getVolumeList result that is passed straight on, turned into a list by
 * ListOptional, to the updateVolumes step of UnmountingSdCardManager. Calling super.refresh(false)
 * runs only the ancestors' base step, so none of them rebuilds the list before this one does.
 */
package net.quaritor.mobicontrol.sdcard;

import android.app.ActivityManager;
import android.os.RemoteException;

import net.quaritor.mobicontrol.logging.Logger;
import net.quaritor.mobicontrol.scheduler.Scheduler;
import net.quaritor.mobicontrol.util.functional.collection.ListOptional;

public class StorageVolumeSdCardManager extends UnmountingSdCardManager {
    public StorageVolumeSdCardManager(ActivityManager am, Logger logger, Scheduler scheduler) {
        super(am, logger, scheduler);
    }

    @Override
    protected boolean refresh(boolean force) throws SdCardException {
        if (!super.refresh(false)) {
            return false;
        }

        if (!force) {
            return true;
        }

        try
        {
            // No element conversion happens here, unlike in VolumeListSdCardManager. An empty list
            // makes updateVolumes add the single default volume at the storage path.
            updateVolumes(ListOptional.of(getMountService().getVolumeList()).toList());
            return true;
        } catch (RemoteException e) {
            throw new SdCardException("Error listing mounts: RemoteException", e);
        } catch (final NoSuchMethodError e) {
            throw new SdCardException("Error listing mounts: NoSuchMethodError", e);
        } catch (final Exception e) {
            throw new SdCardException("Error listing mounts: Throwable", e);
        }
    }
}
