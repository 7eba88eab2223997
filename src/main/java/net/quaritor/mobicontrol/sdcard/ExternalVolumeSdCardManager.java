/*
 * Rebuilds the mount list from every external volume path that the mount service reports, where
 * MountServiceSdCardManager lists only the one storage path. refresh calls super.refresh(false),
 * so only the base-class step runs above it and the parent does not build its own single-entry
 * list first. The list is rebuilt here only when refresh is forced.
 */
package net.quaritor.mobicontrol.sdcard;

import android.app.ActivityManager;
import android.os.RemoteException;

import net.quaritor.mobicontrol.logging.Logger;
import net.quaritor.mobicontrol.scheduler.Scheduler;

import java.io.File;
import java.util.Collections;

/**
 * Overrides {@link #refresh(boolean)} to add multiple external volume recognition
 */
public class ExternalVolumeSdCardManager extends MountServiceSdCardManager
{
	public ExternalVolumeSdCardManager(ActivityManager activityManager, Logger logger, Scheduler scheduler)
	{
		super(activityManager, logger, scheduler);
	}

	@Override
	protected boolean refresh(boolean force) throws SdCardException
	{
		if (!super.refresh(false))
			return false;

		if (!force)
		{
			return true;
		}
		try
		{
			// This is queried before the list is cleared, so a failing service call leaves the
			// previous list as it was.
			boolean isEmulated = getMountService().isExternalStorageEmulated();
			getMountList().clear();
			String[] volumes = getMountService().getExternalVolumeList();
			// With no external volumes, one entry at the base storage path is added, so the list
			// is not left empty after a successful forced refresh.
			if (volumes.length == 0)
			{
				getMountList().add(
						new SdCardVolume(this, new File(getStorage().getPath()), isEmulated, !isEmulated, getLogger()));
			}
			else
			{
				for (String volume : volumes)
				{
					// Every listed volume gets the same emulated flag, and its opposite as the
					// removable flag, because no per-volume query is made.
					getMountList().add(new SdCardVolume(this, new File(volume), isEmulated, !isEmulated, getLogger()));
				}
				Collections.sort(getMountList());
			}
			return true;
		}
		catch (final RemoteException e)
		{
			throw new SdCardException("Error listing mounts: RemoteException", e);
		}
		catch (final NoSuchMethodError e)
		{
			throw new SdCardException("Error listing mounts: NoSuchMethodError", e);
		}
		catch (final Exception e)
		{
			throw new SdCardException("Error listing mounts: Throwable", e);
		}
	}
}
