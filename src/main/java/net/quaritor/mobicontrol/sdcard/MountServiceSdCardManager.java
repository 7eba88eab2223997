/*
 * Lists exactly one volume, the base storage path, and uses the platform mount service held by the
 * base class for its emulation flag. refresh runs the base-class refresh without forcing and
 * replaces the mount list only when forced. Subclasses repeat this pattern through
 * super.refresh(false), so this single-volume list is not built for them. It also maps the mount
 * service's success code to a result and kills background processes through ActivityManager.
 */
package net.quaritor.mobicontrol.sdcard;

import android.app.ActivityManager;
import android.os.RemoteException;
import android.os.storage.IMountService;
import android.os.storage.StorageResultCode;

import net.quaritor.mobicontrol.logging.Logger;
import net.quaritor.mobicontrol.scheduler.Scheduler;

import java.io.File;

public class MountServiceSdCardManager extends SdCardManagerBase
{
	public MountServiceSdCardManager(final ActivityManager activityManager, final Logger logger, final Scheduler scheduler)
	{
		super(activityManager, logger, scheduler);
	}

	protected IMountService getMountService()
	{
		// The base-class service may still be null here; isEmulated calls init() first in that
		// case.
		return (IMountService) getService();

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
			// This is read before clear(), so a RemoteException keeps the old list.
			boolean isEmulated = getMountService().isExternalStorageEmulated();
			getMountList().clear();
			// Removable is set to the opposite of emulated; for example, emulated storage yields
			// removable=false.
			getMountList().add(
					new SdCardVolume(this, new File(getStorage().getPath()), isEmulated, !isEmulated, getLogger()));
			return true;
		}
		catch (final RemoteException e)
		{
			throw new SdCardException("Error listing mounts: RemoteException", e);
		}
		catch (final NoSuchMethodError e)
		{
			// NoSuchMethodError is an Error, not an Exception, so it needs its own catch. It
			// arises when the platform's mount service lacks the called method.
			throw new SdCardException("Error listing mounts: NoSuchMethodError", e);
		}
		catch (final Exception e)
		{
			throw new SdCardException("Error listing mounts: Throwable", e);
		}
	}

	@Override
	public boolean isEmulated() throws SdCardException
	{
		if (getMountService() == null)
			init();

		try
		{
			return getMountService().isExternalStorageEmulated();
		}
		catch (Exception e)
		{
			throw new SdCardException(e);
		}
	}

	@Override
	protected SdCardResult toResultCode(int resultCode)
	{
		// Only OperationSucceeded is mapped here; every other code goes to the base-class mapping.
		return (resultCode == StorageResultCode.OperationSucceeded) ? SdCardResult.SD_CARD_RESULT_SUCCEEDED : super
				.toResultCode(resultCode);
	}

	@Override
	protected void killProcess(ActivityManager activityManager, String process)
	{
		activityManager.killBackgroundProcesses(process);
	}
}
