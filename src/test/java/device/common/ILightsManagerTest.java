/*
 * Checks the ILightsManager binder interface both in-process and through marshalled transactions.
 * The same call sequence runs against a LightsService directly and through a proxy whose binder
 * forwards each transaction to a second service. The light states both services end up with must
 * match the same expected strings.
 */
package device.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;

import android.app.Application;
import android.os.Binder;
import android.os.Parcel;
import android.os.RemoteException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ILightsManagerTest {

    /**
     * Each light shows one rule. Light 1 keeps both its color and its brightness. Lights 2 and 3
     * take their on and off times from the flashing calls. A pulse on light 4 gives flashing with
     * on=7ms. turnOff on light 5 resets its color and brightness to zero.
     */
    private static void callAndCheck(ILightsManager lights, LightsService service) throws Exception {
        lights.setColor(1, 0xff112233);
        lights.setBrightness(1, 200);
        lights.setFlashing(2, 0xff00ff00, 1, 500, 250);
        lights.setLightLocked(3, 0xff0000ff, 2, 100, 900, 1);
        lights.setColor(4, 0xffffffff);
        lights.pulse(4);
        lights.setBrightness(5, 50);
        lights.turnOff(5);

        assertEquals("color=#ff112233 brightness=200 flashing=false on=0ms off=0ms",
                service.getLight(1).toString());
        assertEquals("color=#ff00ff00 brightness=0 flashing=true on=500ms off=250ms",
                service.getLight(2).toString());
        assertEquals("color=#ff0000ff brightness=0 flashing=true on=100ms off=900ms",
                service.getLight(3).toString());
        assertEquals("color=#ffffffff brightness=0 flashing=true on=7ms off=0ms",
                service.getLight(4).toString());
        assertEquals("color=#00000000 brightness=0 flashing=false on=0ms off=0ms",
                service.getLight(5).toString());
    }

    @Test
    public void callsArriveWithTheirArgumentsLocallyAndThroughTransact() throws Exception {
        LightsService local = new LightsService();
        // For a local stub, asInterface returns the object itself, so these calls never touch a
        // Parcel.
        assertSame(local, ILightsManager.Stub.asInterface(local));
        callAndCheck(local, local);

        final LightsService remote = new LightsService();
        // A binder with no local interface, as a client in another process holds.
        Binder handle = new Binder() {
            @Override
            protected boolean onTransact(int code, Parcel data, Parcel reply, int flags)
                    throws RemoteException {
                // Passes the transaction to remote's own transact, so every argument is written to
                // and read back from the Parcel.
                return remote.transact(code, data, reply, flags);
            }
        };
        ILightsManager proxy = ILightsManager.Stub.asInterface(handle);
        // The proxy is a separate object, so the second run really goes through parceling.
        assertFalse(proxy instanceof LightsService);
        callAndCheck(proxy, remote);
    }
}
