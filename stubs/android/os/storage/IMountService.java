// Stand-in for Android's hidden mount service interface (android.os.storage.IMountService), which
// android-all 15 no longer has: the calls the agent's SD card code makes, and a Stub that serves
// them in the same process.
package android.os.storage;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface IMountService extends IInterface {
    String DESCRIPTOR = "android.os.storage.IMountService";

    boolean isExternalStorageEmulated() throws RemoteException;

    String[] getExternalVolumeList() throws RemoteException;

    StorageVolume[] getVolumeList() throws RemoteException;

    StorageVolume[] getVolumeList(int uid, String packageName, int flags) throws RemoteException;

    String getVolumeState(String mountPoint) throws RemoteException;

    int mountVolume(String mountPoint) throws RemoteException;

    int unmountVolume(String mountPoint, boolean force, boolean removeEncryption) throws RemoteException;

    int formatVolume(String mountPoint) throws RemoteException;

    int[] getStorageUsers(String path) throws RemoteException;

    void setUsbMassStorageEnabled(boolean enable) throws RemoteException;

    boolean isUsbMassStorageEnabled() throws RemoteException;

    void registerListener(IMountServiceListener listener) throws RemoteException;

    void unregisterListener(IMountServiceListener listener) throws RemoteException;

    abstract class Stub extends Binder implements IMountService {
        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * A binder without this local interface gives null here instead of a proxy, and Stub has
         * no onTransact, so only callers in the same process reach it; AIDL-generated stubs wrap a
         * remote binder in a Proxy.
         */
        public static IMountService asInterface(IBinder binder) {
            return binder == null ? null : (IMountService) binder.queryLocalInterface(DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
