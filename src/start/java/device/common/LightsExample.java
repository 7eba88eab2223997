/*
 * Runs one fixed sequence of ILightsManager calls against two binders and prints the service's
 * light state after each call. Given the service itself, Stub.asInterface returns the local object
 * and the calls are direct. Given a plain Binder whose onTransact forwards to the service's
 * transact, asInterface finds no local interface and wraps a proxy, so every call is marshalled
 * into a Parcel and unmarshalled by the service's stub.
 */
package device.common;

import android.app.Application;
import android.os.Binder;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * A client drives the device's lights over ILightsManager, once holding the service's own binder
 * and once a binder that only transacts, as a client in another process holds.
 * Run: mvn -q -Pstart test -Dstart.class=LightsExample
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class LightsExample {

    private static void client(String who, IBinder binder, LightsService device) throws RemoteException {
        ILightsManager lights = ILightsManager.Stub.asInterface(binder);
        // Reference equality shows which case asInterface chose: the same object for a local
        // binder, a wrapping proxy otherwise.
        System.out.println(who + " (" + (lights == binder ? "local" : "proxy") + "):");
        lights.setColor(0, 0xff2060ff);
        lights.setBrightness(0, 180);
        // State is read from the service object directly rather than through the interface, so it
        // shows what each call did on the service's side.
        System.out.println("  setColor, setBrightness  -> light 0: " + device.getLight(0));
        lights.setFlashing(1, 0xffff8000, 1, 500, 500);
        System.out.println("  setFlashing              -> light 1: " + device.getLight(1));
        lights.pulse(0);
        System.out.println("  pulse                    -> light 0: " + device.getLight(0));
        lights.setLightLocked(2, 0xff00ff00, 1, 200, 800, 0);
        System.out.println("  setLightLocked           -> light 2: " + device.getLight(2));
        lights.turnOff(0);
        System.out.println("  turnOff                  -> light 0: " + device.getLight(0));
    }

    @Test
    public void run() throws RemoteException {
        // The device's lights service, as a process of its own would publish it.
        LightsService local = new LightsService();
        client("client in the service's process", local, local);

        final LightsService remote = new LightsService();
        // A plain Binder carries no attached interface, which is what makes asInterface fall back
        // to a proxy.
        Binder handle = new Binder() {
            @Override
            protected boolean onTransact(int code, Parcel data, Parcel reply, int flags)
                    throws RemoteException {
                // Forwarding to transact runs the service stub's own onTransact, so both ends of
                // the Parcel round trip are exercised.
                return remote.transact(code, data, reply, flags);
            }
        };
        client("client in another process", handle, remote);
    }
}
