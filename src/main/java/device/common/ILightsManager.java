/*
 * Binder interface for controlling device lights by index, shaped like an AIDL-generated stub.
 * Stub runs in the service process: onTransact matches the transaction code, checks the interface
 * token, reads the int arguments in declared order, calls the abstract method and writes an empty
 * exception reply. Proxy is the client side: each method writes the token and arguments in the
 * same order, calls transact, then rethrows any exception recorded in the reply. asInterface
 * returns the local object when caller and service share a process, and wraps the binder in a
 * Proxy otherwise. Codes and argument order must match on both sides.
 */
package device.common;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface ILightsManager extends IInterface {

    /**
     * Each method maps to a fixed transaction code in Stub, and its arguments travel as ints in
     * parameter order.
     */
    public void setBrightness(int light, int brightness) throws RemoteException;

    public void setBrightnessEx(int light, int brightness, int brightnessMode) throws RemoteException;

    public abstract void setColor(int light, int color) throws RemoteException;

    public abstract void setFlashing(int light, int color, int mode, int onMs, int offMs) throws RemoteException;

    public abstract void stopFlashing(int light) throws RemoteException;

    public abstract void pulse(int light) throws RemoteException;

    public abstract void pulseEx(int light, int color, int onMs) throws RemoteException;

    public abstract void turnOff(int light) throws RemoteException;

    public abstract void setLightLocked(int light, int color, int mode, int onMs, int offMs, int brightnessMode) throws RemoteException;

    /**
     * Service implementations extend this class and supply the light methods; onTransact
     * dispatches incoming calls to them.
     */
    public static abstract class Stub extends Binder implements ILightsManager {

        /**
         * Written as the token by Proxy and checked by enforceInterface on each call. It is also
         * the reply to INTERFACE_TRANSACTION.
         */
        private static final String DESCRIPTOR = "device.common.ILightsManager";
        /**
         * Codes 1 to 9 are each used once. Client and service must agree on them, so renumbering
         * breaks peers built with the old values.
         */
        static final int TRANSACTION_pulse = 6;
        static final int TRANSACTION_pulseEx = 7;
        static final int TRANSACTION_setBrightness = 1;
        static final int TRANSACTION_setBrightnessEx = 2;
        static final int TRANSACTION_setColor = 3;
        static final int TRANSACTION_setFlashing = 4;
        static final int TRANSACTION_setLightLocked = 9;
        static final int TRANSACTION_stopFlashing = 5;
        static final int TRANSACTION_turnOff = 8;

        public Stub() {
            // attachInterface makes queryLocalInterface on this binder return this object, which
            // enables the same-process shortcut in asInterface.
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * A null binder gives null.
         */
        public static ILightsManager asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            // A local implementation is returned directly, so calls skip parceling and run on the
            // caller's thread.
            if (iin != null && (iin instanceof ILightsManager)) {
                return (ILightsManager) iin;
            }
            // A remote binder is wrapped, so every call goes through Parcel and transact.
            return new Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                default:
                    // Unknown codes go to Binder.onTransact, which handles framework codes and
                    // returns false for the rest.
                    return super.onTransact(code, data, reply, flags);

                case TRANSACTION_setBrightness:
                    // enforceInterface throws SecurityException when the token does not match this
                    // descriptor.
                    data.enforceInterface(DESCRIPTOR);
                    // Java evaluates arguments left to right, so the reads follow the order in
                    // which Proxy wrote them.
                    setBrightness(data.readInt(), data.readInt());
                    reply.writeNoException();
                    return true;

                case TRANSACTION_setBrightnessEx:
                    data.enforceInterface(DESCRIPTOR);
                    setBrightnessEx(data.readInt(), data.readInt(), data.readInt());
                    reply.writeNoException();
                    return true;

                case TRANSACTION_setColor:
                    data.enforceInterface(DESCRIPTOR);
                    setColor(data.readInt(), data.readInt());
                    reply.writeNoException();
                    return true;

                case TRANSACTION_setFlashing:
                    data.enforceInterface(DESCRIPTOR);
                    setFlashing(data.readInt(), data.readInt(), data.readInt(), data.readInt(), data.readInt());
                    reply.writeNoException();
                    return true;

                case TRANSACTION_stopFlashing:
                    data.enforceInterface(DESCRIPTOR);
                    stopFlashing(data.readInt());
                    reply.writeNoException();
                    return true;

                case TRANSACTION_pulse:
                    data.enforceInterface(DESCRIPTOR);
                    pulse(data.readInt());
                    reply.writeNoException();
                    return true;

                case TRANSACTION_pulseEx:
                    data.enforceInterface(DESCRIPTOR);
                    pulseEx(data.readInt(), data.readInt(), data.readInt());
                    reply.writeNoException();
                    return true;

                case TRANSACTION_turnOff:
                    data.enforceInterface(DESCRIPTOR);
                    turnOff(data.readInt());
                    reply.writeNoException();
                    return true;

                case TRANSACTION_setLightLocked:
                    data.enforceInterface(DESCRIPTOR);
                    // Six ints are read in the order light, color, mode, onMs, offMs,
                    // brightnessMode, matching Proxy.setLightLocked.
                    setLightLocked(data.readInt(), data.readInt(), data.readInt(), data.readInt(), data.readInt(), data.readInt());
                    reply.writeNoException();
                    return true;

                // Answers with the descriptor without checking a token.
                case INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    return true;
            }
        }

        /**
         * Client-side implementation; every method marshals its call to the binder it holds.
         */
        private static class Proxy implements ILightsManager {
            private IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return mRemote;
            }

            /**
             * Returns the same descriptor that Stub checks.
             */
            public String getInterfaceDescriptor() {
                return DESCRIPTOR;
            }

            @Override
            public void setBrightness(int light, int brightness) throws RemoteException {
                // Both parcels come from the shared pool and are recycled in the finally block,
                // whether the call succeeds or throws.
                Parcel parcel = Parcel.obtain();
                Parcel returned = Parcel.obtain();
                try {
                    parcel.writeInterfaceToken(DESCRIPTOR);
                    parcel.writeInt(light);
                    parcel.writeInt(brightness);
                    // Flags 0 make this a two-way call that blocks until the service replies.
                    mRemote.transact(TRANSACTION_setBrightness, parcel, returned, 0);
                    // Rethrows an exception the service wrote into the reply. After
                    // writeNoException it returns normally.
                    returned.readException();

                } finally {
                    // After recycling, neither parcel may be touched.
                    returned.recycle();
                    parcel.recycle();
                }
            }

            @Override
            public void setBrightnessEx(int light, int brightness, int brightnessMode) throws RemoteException {
                Parcel parcel = Parcel.obtain();
                Parcel returned = Parcel.obtain();
                try {
                    parcel.writeInterfaceToken(DESCRIPTOR);
                    parcel.writeInt(light);
                    parcel.writeInt(brightness);
                    parcel.writeInt(brightnessMode);
                    // The argument order here must match the three reads in the setBrightnessEx
                    // case of onTransact.
                    mRemote.transact(TRANSACTION_setBrightnessEx, parcel, returned, 0);
                    returned.readException();

                } finally {
                    returned.recycle();
                    parcel.recycle();
                }
            }

            @Override
            public void setColor(int light, int color) throws RemoteException {
                Parcel parcel = Parcel.obtain();
                Parcel returned = Parcel.obtain();
                try {
                    parcel.writeInterfaceToken(DESCRIPTOR);
                    parcel.writeInt(light);
                    parcel.writeInt(color);
                    // Same pattern as setBrightness: token, light, color, then a blocking
                    // transact.
                    mRemote.transact(TRANSACTION_setColor, parcel, returned, 0);
                    returned.readException();

                } finally {
                    returned.recycle();
                    parcel.recycle();
                }
            }

            @Override
            public void setFlashing(int light, int color, int mode, int onMs, int offMs) throws RemoteException {
                Parcel parcel = Parcel.obtain();
                Parcel returned = Parcel.obtain();
                try {
                    parcel.writeInterfaceToken(DESCRIPTOR);
                    parcel.writeInt(light);
                    parcel.writeInt(color);
                    parcel.writeInt(mode);
                    parcel.writeInt(onMs);
                    parcel.writeInt(offMs);
                    // Five ints are sent in parameter order; onTransact reads them back the same
                    // way.
                    mRemote.transact(TRANSACTION_setFlashing, parcel, returned, 0);
                    returned.readException();

                } finally {
                    returned.recycle();
                    parcel.recycle();
                }
            }

            @Override
            public void stopFlashing(int light) throws RemoteException {
                Parcel parcel = Parcel.obtain();
                Parcel returned = Parcel.obtain();
                try {
                    parcel.writeInterfaceToken(DESCRIPTOR);
                    parcel.writeInt(light);
                    // Only the light index is sent; the same single-int form is used by pulse and
                    // turnOff.
                    mRemote.transact(TRANSACTION_stopFlashing, parcel, returned, 0);
                    returned.readException();

                } finally {
                    returned.recycle();
                    parcel.recycle();
                }
            }

            @Override
            public void pulse(int light) throws RemoteException {
                Parcel parcel = Parcel.obtain();
                Parcel returned = Parcel.obtain();
                try {
                    parcel.writeInterfaceToken(DESCRIPTOR);
                    parcel.writeInt(light);
                    // Blocks until the service replies, like every other Proxy call.
                    mRemote.transact(TRANSACTION_pulse, parcel, returned, 0);
                    returned.readException();

                } finally {
                    returned.recycle();
                    parcel.recycle();
                }

            }

            @Override
            public void pulseEx(int light, int color, int onMs) throws RemoteException {
                Parcel parcel = Parcel.obtain();
                Parcel returned = Parcel.obtain();
                try {
                    parcel.writeInterfaceToken(DESCRIPTOR);
                    parcel.writeInt(light);
                    parcel.writeInt(color);
                    parcel.writeInt(onMs);
                    // Light, color and onMs are sent in that order for the pulseEx case.
                    mRemote.transact(TRANSACTION_pulseEx, parcel, returned, 0);
                    returned.readException();

                } finally {
                    returned.recycle();
                    parcel.recycle();
                }

            }

            @Override
            public void turnOff(int light) throws RemoteException {
                Parcel parcel = Parcel.obtain();
                Parcel returned = Parcel.obtain();
                try {
                    parcel.writeInterfaceToken(DESCRIPTOR);
                    parcel.writeInt(light);
                    mRemote.transact(TRANSACTION_turnOff, parcel, returned, 0);
                    // Sends the single light index under the turnOff code.
                    returned.readException();

                } finally {
                    returned.recycle();
                    parcel.recycle();
                }
            }

            @Override
            public void setLightLocked(int light, int color, int mode, int onMs, int offMs, int brightnessMode) throws RemoteException {
                Parcel parcel = Parcel.obtain();
                Parcel returned = Parcel.obtain();
                try {
                    parcel.writeInterfaceToken(DESCRIPTOR);
                    parcel.writeInt(light);
                    parcel.writeInt(color);
                    parcel.writeInt(mode);
                    parcel.writeInt(onMs);
                    parcel.writeInt(offMs);
                    parcel.writeInt(brightnessMode);
                    // Sends all six ints under code 9; any exception from the service surfaces
                    // through readException below.
                    mRemote.transact(TRANSACTION_setLightLocked, parcel, returned, 0);
                    returned.readException();

                } finally {
                    returned.recycle();
                    parcel.recycle();
                }

            }

        }

    }

}
