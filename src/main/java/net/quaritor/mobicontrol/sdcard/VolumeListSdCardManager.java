/*
 * Rebuilds the mount list from the Parcelable array returned by the mount service's getVolumeList,
 * casting each element to StorageVolume. updateVolumes is the shared rebuild step that subclasses
 * override; here a volume counts as emulated exactly when it is not removable. refresh calls
 * super.refresh(false), so only the base step runs above it and the list is built once, here.
 */
package net.quaritor.mobicontrol.sdcard;

import android.app.ActivityManager;
import android.os.Parcelable;
import android.os.RemoteException;
import android.os.storage.StorageVolume;

import net.quaritor.mobicontrol.logging.Logger;
import net.quaritor.mobicontrol.scheduler.Scheduler;
import net.quaritor.mobicontrol.util.functional.collection.ListOptional;
import net.quaritor.mobicontrol.util.functional.function.Filter;

import java.io.File;
import java.util.Collections;
import java.util.List;

public class VolumeListSdCardManager extends ExternalVolumeSdCardManager
{

    public VolumeListSdCardManager(final ActivityManager activityManager,
                                   final Logger logger, final Scheduler scheduler) {
        super(activityManager, logger, scheduler);
    }

    @Override
    protected boolean refresh(final boolean force) throws SdCardException {
        if(!super.refresh(false)) {
            return false;
        }

        if(!force) {
            return true;
        }

        try
        {
            // The pipeline wraps the array, casts each element through the converter, collects the
            // result into a list and rebuilds. An element of another type makes the cast throw
            // ClassCastException, which the generic catch turns into SdCardException.
            updateVolumes(ListOptional.of(getMountService().getVolumeList()).map(toStorageVolumeConverter()).toList());
            return true;
        } catch (RemoteException e) {
            throw new SdCardException("Error listing mounts: RemoteException", e);
        } catch (final NoSuchMethodError e) {
            throw new SdCardException("Error listing mounts: NoSuchMethodError", e);
        } catch (final Exception e) {
            throw new SdCardException("Error listing mounts: Throwable", e);
        }
    }

    protected void updateVolumes(final List<StorageVolume> volumes) throws RemoteException {
        // This is queried even when volumes is non-empty, although only the fallback uses it. A
        // RemoteException here stops the rebuild before the list is cleared.
        boolean isEmulated = getMountService().isExternalStorageEmulated();
        getMountList().clear();

        if (volumes.isEmpty()) {
            getMountList().add(new SdCardVolume(this, new File(getStorage().getPath()), isEmulated, !isEmulated, getLogger()));
        } else {
            for (StorageVolume volume : volumes) {
                // Emulated is derived as the opposite of removable: a removable card gives
                // emulated=false and a built-in volume gives emulated=true, regardless of
                // StorageVolume.isEmulated.
                getMountList().add(new SdCardVolume(this, new File(volume.getPath()), !volume.isRemovable(), volume.isRemovable(), getLogger()));
            }
            Collections.sort(getMountList());
        }
    }

    /**
     * This is the converter used by map: its filter method performs a plain cast and drops no
     * element.
     */
    private static Filter<StorageVolume, Parcelable> toStorageVolumeConverter() {
        return new Filter<StorageVolume, Parcelable>() {
            @Override
            public StorageVolume filter(final Parcelable parcelable) {
                return (StorageVolume) parcelable;
            }
        };
    }
}
