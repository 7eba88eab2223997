/*
 * A single call on a remote service that may throw RemoteException.
 */
package net.quaritor.mobicontrol.remoteservice;

import android.os.RemoteException;

public interface ServiceAction<T> {
    void run(T service) throws RemoteException;
}
