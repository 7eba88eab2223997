/*
 * Adds unmounting on top of VolumeListSdCardManager and rebuilds the mount list using each
 * StorageVolume's own emulated and removable flags. unmount reads the current state and asks the
 * mount service to unmount the path. If the volume was mounted, it then calls awaitState with the
 * old state and a limit of 1000.
 */
package net.quaritor.mobicontrol.sdcard;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.os.RemoteException;
import android.os.storage.IMountService;
import android.os.storage.StorageVolume;

import net.quaritor.mobicontrol.logging.Logger;
import net.quaritor.mobicontrol.scheduler.Scheduler;

import java.io.File;
import java.util.Collections;
import java.util.List;

public class UnmountingSdCardManager extends VolumeListSdCardManager
{
	public UnmountingSdCardManager(ActivityManager am, Logger logger, Scheduler scheduler)
	{
		super(am, logger, scheduler);
	}

	@Override
    @SuppressLint("NewApi")
	protected void updateVolumes(List<StorageVolume> volumes) throws RemoteException
	{
		// The emulated flag is only used for the fallback entry; listed volumes carry their own
		// flags.
		boolean isEmulated = getMountService().isExternalStorageEmulated();
		getMountList().clear();
		if (volumes.isEmpty())
		{
			getMountList().add(
					new SdCardVolume(this, new File(getStorage().getPath()), isEmulated, !isEmulated, getLogger()));
		}
		else
		{
			for (StorageVolume v : volumes)
			{
				getMountList()
						.add(new SdCardVolume(this, new File(v.getPath()), v.isEmulated(), v.isRemovable(), getLogger()));
			}
			Collections.sort(getMountList());
		}
	}

	@Override
	public void unmount(final File path, final boolean force) throws SdCardException
	{
		// The service is fetched lazily, and init() runs if it is still missing.
		if (getMountServiceForUnmount() == null)
			init();
		if (force)
			isMounted(path);
		try
		{
			// The state is captured before the request, because after it the volume may already be
			// changing.
			SdCardState old = getState(path);
			getMountServiceForUnmount().unmountVolume(path.getPath(), force, false);
			// Only a volume that was mounted before is waited for; for any other starting state
			// the call returns right after the request.
			if (old == SdCardState.SD_CARD_MOUNTED)
				awaitState(path, old, 1000);
		}
		catch (Exception e)
		{
			throw new SdCardException(e);
		}
	}

	/**
	 * This is a separate hook so a subclass can unmount through another service object. By default
	 * it is the same service that getMountService returns.
	 */
	protected IMountService getMountServiceForUnmount()
	{
		return (IMountService) getService();
	}
}
