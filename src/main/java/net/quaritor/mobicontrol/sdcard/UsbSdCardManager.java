/*
 * Manages storage where the mount service takes a caller uid, package name and flags for
 * getVolumeList and reports volume and disk events through an extended listener. State, read-only
 * and emulation queries go straight to Environment. USB mass-storage sharing is switched by
 * writing the global USB_MASS_STORAGE_ENABLED setting, and MTP or PTP status is read from
 * UsbManager. Most public methods first run init() while the mount service is still missing, and
 * every listener callback, whatever its arguments, calls notifyListeners.
 */
package net.quaritor.mobicontrol.sdcard;

import static android.provider.Settings.Global.USB_MASS_STORAGE_ENABLED;

import android.app.ActivityManager;
import android.content.ContentResolver;
import android.content.Context;
import android.hardware.usb.UsbManager;
import android.os.Environment;
import android.os.Process;
import android.os.RemoteException;
import android.os.storage.DiskInfo;
import android.os.storage.IMountServiceListener;
import android.os.storage.StorageVolume;
import android.os.storage.VolumeInfo;
import android.os.storage.VolumeRecord;
import android.provider.Settings;
import android.provider.Settings.Global;

import net.quaritor.mobicontrol.logging.Logger;
import net.quaritor.mobicontrol.scheduler.Scheduler;
import net.quaritor.mobicontrol.util.functional.collection.ListOptional;

import java.io.File;
import java.util.Collections;
import java.util.List;

public class UsbSdCardManager extends StorageVolumeSdCardManager {
    /**
     * The system USB service is fetched once in the constructor and used only for the MTP/PTP
     * check.
     */
    private final UsbManager usbManager;
    private final Context context;
    /**
     * The resolver for global settings is taken from the context once, at construction.
     */
    private final ContentResolver contentResolver;

    public UsbSdCardManager(final ActivityManager activityManager, final Logger logger, final Scheduler scheduler, final Context context) {
        super(activityManager, logger, scheduler);
        this.context = context;
        contentResolver = context.getContentResolver();
        usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
    }

    @Override
    protected boolean refresh(final boolean force) throws SdCardException {
        final boolean refreshed = super.refresh(false);
        // These values are gathered and logged before the early returns, so every refresh writes
        // this line, forced or not. Zero is passed as the flags.
        int uid = Process.myUid();
        String packageName = context.getPackageName();
        int flags = 0;
        getLogger().info("[Enterprise60SdCardManager][init] uid: %d, packageName: %s, flags: %d", uid, packageName, flags);

        if (!refreshed) {
            return false;
        }

        if (!force) {
            return true;
        }

        try
        {
            // The uid and package name identify the caller to the mount service.
            final StorageVolume[] volumeList = getMountService().getVolumeList(uid, packageName, flags);
            getLogger().info("[Enterprise60SdCardManager][init] volumeList: %s", volumeList);

            // The override below takes the emulation flag for the fallback from Environment rather
            // than from the mount service.
            updateVolumes(ListOptional.of(volumeList).toList());

            return true;
        }
        catch (RemoteException e) {
            throw new SdCardException("Error listing mounts: RemoteException", e);
        } catch (final NoSuchMethodError e) {
            throw new SdCardException("Error listing mounts: NoSuchMethodError", e);
        } catch (final Exception e) {
            throw new SdCardException("Error listing mounts: Throwable", e);
        }
    }

    @Override
    public SdCardState getState(final File path) throws SdCardException {
        // init() only makes the service ready; the state itself comes from Environment for this
        // path.
        if (getMountService() == null) {
            init();
        }

        final String externalStorageState = Environment.getExternalStorageState(path);
        return SdCardStateConverter.fromString(externalStorageState);
    }

    @Override
    public boolean isReadOnly(final File path) throws SdCardException {
        if (getMountService() == null) {
            init();
        }

        // The constant-first equals gives false rather than an exception if the state is null.
        return Environment.MEDIA_MOUNTED_READ_ONLY.equals(Environment.getExternalStorageState(path));
    }

    @Override
    public boolean isEmulated() throws SdCardException {
        if (getMountService() == null) {
            init();
        }

        // This is the path-less platform query, so it covers primary storage only.
        return Environment.isExternalStorageEmulated();
    }

    @Override
    public void enableUsbShare() throws SdCardException {
        if (getMountService() == null) {
            init();
        }

        try {
            // The values before and after the write are read only for the log line. A setting that
            // has never been stored reads as 0 before the write.
            final int before = Global.getInt(contentResolver, USB_MASS_STORAGE_ENABLED, 0);
            // The write's success flag only goes to the log line below.
            final boolean result = Global.putInt(contentResolver, USB_MASS_STORAGE_ENABLED, 1);
            // With no default, this throws SettingNotFoundException if the key is still absent.
            // The catch logs that, and the method returns normally.
            final int after = Global.getInt(contentResolver, USB_MASS_STORAGE_ENABLED);

            getLogger().info("[Enterprise60SdCardManager][enableUsbShare] result: %s, before: %s, new: %s", result, before, after);
        } catch (final Settings.SettingNotFoundException e) {
            getLogger().error(e, "[Enterprise60SdCardManager][enableUsbShare] error");
        }


    }

    @Override
    public void disableUsbShare() throws SdCardException {
        if (getMountService() == null) {
            init();
        }
        getLogger().info("[Enterprise60SdCardManager][disableUsbShare] ");
        // Disabling is a single write of 0, with no read-back.
        Global.putInt(contentResolver, USB_MASS_STORAGE_ENABLED, 0);
    }

    @Override
    public boolean isUsbShareEnabled() throws SdCardException {
        if (getMountService() == null) {
            init();
        }

        try {
            // Any positive stored value counts as enabled: 1 gives true and 0 gives false. A
            // setting that was never stored throws and ends in false through the catch.
            final boolean result = Global.getInt(contentResolver, USB_MASS_STORAGE_ENABLED) > 0;
            getLogger().info("[Enterprise60SdCardManager][isUsbShareEnabled] result: %s", result);
            return result;
        } catch (Settings.SettingNotFoundException e) {
            getLogger().error(e, "[Enterprise60SdCardManager][isUsbShareEnabled] error");
            return false;
        }
    }

    @Override
    public boolean isMtpOrPtpEnabled() throws SdCardException {
        if (getMountService() == null) {
            init();
        }

        // The result is true if either MTP or PTP is an active USB function; the PTP check runs
        // only when MTP is off.
        return usbManager.isFunctionEnabled(UsbManager.USB_FUNCTION_MTP) || usbManager.isFunctionEnabled(UsbManager.USB_FUNCTION_PTP);
    }

    @Override
    protected void updateVolumes(final List<StorageVolume> volumes) throws RemoteException {
        // The fallback entry's emulation comes from Environment's primary-storage query; listed
        // volumes use their own flags.
        boolean isEmulated = Environment.isExternalStorageEmulated();
        getMountList().clear();

        if (volumes.isEmpty()) {
            getMountList().add(new SdCardVolume(this, new File(getStorage().getPath()), isEmulated, !isEmulated, getLogger()));
        } else {
            for (final StorageVolume volume : volumes) {
                getMountList().add(new SdCardVolume(this, new File(volume.getPath()), volume.isEmulated(), volume.isRemovable(), getLogger()));
            }
            Collections.sort(getMountList());
        }
    }

    @Override
    protected IMountServiceListener getMountListener() {
        // A new listener object is created on each call. Each callback ignores its arguments, so
        // listeners learn only that something changed.
        return new IMountServiceListener.Stub() {
            @Override
            public void onUsbMassStorageConnectionChanged(final boolean available) throws RemoteException {
                notifyListeners();
            }

            @Override
            public void onStorageStateChanged(final String path, final String oldState, final String newState) throws RemoteException {
                notifyListeners();
            }

            @Override
            public void onVolumeStateChanged(final VolumeInfo vol, final int oldState, final int newState) throws RemoteException {
                notifyListeners();
            }

            @Override
            public void onVolumeRecordChanged(final VolumeRecord rec) throws RemoteException {
                notifyListeners();
            }

            @Override
            public void onVolumeForgotten(final String fsUuid) throws RemoteException {
                notifyListeners();
            }

            @Override
            public void onDiskScanned(final DiskInfo disk, final int volumeCount) throws RemoteException {
                notifyListeners();
            }

            @Override
            public void onDiskDestroyed(final DiskInfo disk) throws RemoteException {
                notifyListeners();
            }
        };
    }
}
