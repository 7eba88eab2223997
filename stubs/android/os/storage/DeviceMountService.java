// Stand-in for the device's storage (mount) service, which a device host registers as the "mount"
// system service: it keeps the volumes it is given and the state it is told (mounted or not,
// formatted, USB mass storage), and tells its listeners of each state change.
package android.os.storage;

import android.os.Environment;
import android.os.RemoteException;
import android.os.UserHandle;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class DeviceMountService extends IMountService.Stub {
    private static final class Volume {
        final boolean emulated;
        final boolean removable;
        String state = Environment.MEDIA_MOUNTED;

        Volume(final boolean emulated, final boolean removable) {
            this.emulated = emulated;
            this.removable = removable;
        }
    }

    private final Map<String, Volume> volumes = new LinkedHashMap<>();
    private final List<IMountServiceListener> listeners = new CopyOnWriteArrayList<>();
    private boolean usbMassStorage;

    /** Adds a mounted volume; the first one added is the primary one. */
    public void addVolume(final String path, final boolean emulated, final boolean removable) {
        volumes.put(path, new Volume(emulated, removable));
    }

    @Override
    public boolean isExternalStorageEmulated() {
        return !volumes.isEmpty() && volumes.values().iterator().next().emulated;
    }

    @Override
    public String[] getExternalVolumeList() {
        return volumes.keySet().toArray(new String[0]);
    }

    @Override
    public StorageVolume[] getVolumeList() {
        final List<StorageVolume> list = new ArrayList<>();
        boolean primary = true;
        for (final Map.Entry<String, Volume> entry : volumes.entrySet()) {
            final Volume volume = entry.getValue();
            list.add(new StorageVolume(entry.getKey(), new File(entry.getKey()), new File(entry.getKey()), entry.getKey(),
                    primary, volume.removable, volume.emulated, false, volume.removable, 0, UserHandle.of(0), null, null,
                    volume.state));
            primary = false;
        }
        return list.toArray(new StorageVolume[0]);
    }

    @Override
    public StorageVolume[] getVolumeList(final int uid, final String packageName, final int flags) {
        // The uid, package and flags are ignored and every volume is returned; Android's mount
        // service gives only the volumes visible to that user.
        return getVolumeList();
    }

    @Override
    public String getVolumeState(final String mountPoint) {
        final Volume volume = volumes.get(mountPoint);
        return volume == null ? Environment.MEDIA_UNKNOWN : volume.state;
    }

    @Override
    public int mountVolume(final String mountPoint) throws RemoteException {
        return changeState(mountPoint, Environment.MEDIA_MOUNTED);
    }

    @Override
    public int unmountVolume(final String mountPoint, final boolean force, final boolean removeEncryption) throws RemoteException {
        return changeState(mountPoint, Environment.MEDIA_UNMOUNTED);
    }

    /** A volume can be formatted only while it is unmounted. */
    @Override
    public int formatVolume(final String mountPoint) {
        // A successful format here neither touches the volume nor changes its state, and no
        // listener is told; Android's mount service formats the medium itself.
        final Volume volume = volumes.get(mountPoint);
        if (volume == null) {
            return StorageResultCode.OperationFailedNoMedia;
        }
        if (!Environment.MEDIA_UNMOUNTED.equals(volume.state)) {
            return StorageResultCode.OperationFailedStorageBusy;
        }
        return StorageResultCode.OperationSucceeded;
    }

    @Override
    public int[] getStorageUsers(final String path) {
        // Always empty here, whereas Android's mount service lists the processes that have files
        // open under the path.
        return new int[0];
    }

    @Override
    public void setUsbMassStorageEnabled(final boolean enable) throws RemoteException {
        usbMassStorage = enable;
        for (final IMountServiceListener listener : listeners) {
            listener.onUsbMassStorageConnectionChanged(enable);
        }
    }

    @Override
    public boolean isUsbMassStorageEnabled() {
        return usbMassStorage;
    }

    @Override
    public void registerListener(final IMountServiceListener listener) {
        listeners.add(listener);
    }

    @Override
    public void unregisterListener(final IMountServiceListener listener) {
        listeners.remove(listener);
    }

    private int changeState(final String mountPoint, final String newState) throws RemoteException {
        final Volume volume = volumes.get(mountPoint);
        if (volume == null) {
            return StorageResultCode.OperationFailedNoMedia;
        }
        final String oldState = volume.state;
        volume.state = newState;
        for (final IMountServiceListener listener : listeners) {
            listener.onStorageStateChanged(mountPoint, oldState, newState);
        }
        return StorageResultCode.OperationSucceeded;
    }
}
