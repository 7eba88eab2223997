// Stand-in for the Motorola/Zebra EMDK settings service interface (a device service, not to be had
// here): the calls the agent makes, and a Stub that serves them in the same process.
package com.motorolasolutions.emdk.proxyframework;

import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface ISettingsService extends IInterface {
    String DESCRIPTOR = "com.motorolasolutions.emdk.proxyframework.ISettingsService";

    String getCurrentLocale() throws RemoteException;

    boolean setCurrentLocale(String locale) throws RemoteException;

    boolean mountSDCard() throws RemoteException;

    boolean unMountSDCard() throws RemoteException;

    boolean eraseSDCard() throws RemoteException;

    void setTime(long timeMillis) throws RemoteException;

    void setTimeZone(String timeZone) throws RemoteException;

    void updateShortcut(char shortcut, Intent intent) throws RemoteException;

    void clearShortcut(char shortcut) throws RemoteException;

    void setBackgroundDataSetting(boolean enabled) throws RemoteException;

    void setBacklightBrightness(int brightness) throws RemoteException;

    void setLocationProviderEnabled(String provider, boolean enabled) throws RemoteException;

    abstract class Stub extends Binder implements ISettingsService {
        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static ISettingsService asInterface(IBinder binder) {
            // A binder from another process has no local interface, so this gives null here, where
            // an AIDL-generated Stub would wrap that binder in a proxy.
            return binder == null ? null : (ISettingsService) binder.queryLocalInterface(DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
