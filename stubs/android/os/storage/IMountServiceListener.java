// Stand-in for Android's hidden mount service listener interface, which android-all 15 no longer
// has: the callbacks the agent's SD card code implements, and a Stub to implement them on.
package android.os.storage;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface IMountServiceListener extends IInterface {
    void onUsbMassStorageConnectionChanged(boolean available) throws RemoteException;

    void onStorageStateChanged(String path, String oldState, String newState) throws RemoteException;

    void onVolumeStateChanged(VolumeInfo vol, int oldState, int newState) throws RemoteException;

    void onVolumeRecordChanged(VolumeRecord rec) throws RemoteException;

    void onVolumeForgotten(String fsUuid) throws RemoteException;

    void onDiskScanned(DiskInfo disk, int volumeCount) throws RemoteException;

    void onDiskDestroyed(DiskInfo disk) throws RemoteException;

    /**
     * Attaches no interface descriptor and has no asInterface or onTransact, unlike an
     * AIDL-generated Stub, so callbacks reach it only as direct calls.
     */
    abstract class Stub extends Binder implements IMountServiceListener {
        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
