/*
 * Checks the engine's licence gate. It looks at how initLicense tells apart a malformed keycode, a
 * refusal by the service and an unreachable service. It also checks that the cloud calls and the
 * callback path turn callers away once no licence holds. Each test resets process state first, so
 * nothing is licensed at the start. The only service started is the one in the first test, and
 * that one does not accept the keycode.
 */
package com.obdator.engine.common;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import com.obdator.engine.EngineFixtures;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import standin.StradaSvc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class EngineLicenseManagerTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void newProcess() throws Exception {
        EngineFixtures.newProcess();
    }

    @Test
    public void licenceServiceRefusesKeycodeAndOptionsAreCleared() throws Exception {
        // Set beforehand so the test can show that a failed initLicense clears it again.
        PreferenceStore.setBoolean(context, "PREFCC_MALWARE_SCANNING", true);
        // Started with no definition lines. Here only its licence answer matters.
        StradaSvc services = EngineFixtures.services(context.getCacheDir());
        try {
            // The refusal arrives wrapped: an unexpected-error exception whose cause is the
            // invalid-keycode exception.
            Exception e = assertThrows(LmExceptions.WRLicenseManagerUnexpectedError.class,
                    () -> EngineLicenseManager.initLicense(context, "ABCDE-12345-FGHIJ", null));
            assertTrue(e.getCause() instanceof LmExceptions.WRLicenseManagerInvalidKeycode);
        } finally {
            services.stop();
        }
        // After the refusal the option is false and the engine counts as not activated.
        assertFalse(EngineLicenseManager.isInitOptionSet(context, InitOptionsEnum.MALWARE_SCANNING));
        assertThrows(LmExceptions.WRLicenseManagerEngineNotActivated.class, () -> EngineLicenseManager.checkLicenseValid(context));
    }

    @Test
    public void shortKeycodeIsRefusedBeforeAnyCall() {
        // No service runs: a call would end in a network error
        assertThrows(LmExceptions.WRLicenseManagerInvalidParameters.class,
                () -> EngineLicenseManager.initLicense(context, "ABCD-1234", null));
    }

    @Test
    public void unreachableServiceIsANetworkError() {
        // The keycode is well formed, so the call gets as far as the network and fails there.
        assertThrows(LmExceptions.WRLicenseManagerNetworkError.class,
                () -> EngineLicenseManager.initLicense(context, "ABCDE-12345-FGHIJ", null));
    }

    @Test
    public void cloudAnswersNothingWithoutLicence() {
        // Without a licence every cloud entry point answers null or false instead of throwing.
        assertNull(CloudEngine.scanPackages(context, new String[] { "00" }, true, "SYNC_SCAN"));
        assertNull(CloudEngine.scanFiles(context, new CloudModels.FileScanInfo[] { new CloudModels.FileScanInfo() }, true));
        assertFalse(CloudEngine.isEnabled(context, "{}"));
        assertNull(CloudEngine.getCloudInfo(context));
    }

    @Test
    public void failedFirstUseIsNotKept() {
        // A null context makes the first use throw. The check after it shows that no licence state
        // was kept from that failed attempt.
        assertThrows(RuntimeException.class, () -> CloudEngine.isEnabled(null, "{}"));
        assertThrows(LmExceptions.WRLicenseManagerEngineNotActivated.class, () -> EngineLicenseManager.checkLicenseValid(context));
    }

    @Test
    public void replacedOrUnregisteredCallbackIsNotTold() {
        int[] told = { 0, 0 };
        CallbackDispatcher.register(context, callback(told, 0));
        // Registering again replaces the first callback, so only told[1] is counted.
        CallbackDispatcher.register(context, callback(told, 1));
        context.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.example.app")));
        // The package broadcast is delivered on the main looper, which must be idled before
        // checking the counters.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, told[0]);
        assertEquals(1, told[1]);
        CallbackDispatcher.unregister(context);
        assertThrows(LmExceptions.WRLicenseManagerEngineNotActivated.class, () -> EngineLicenseManager.checkLicenseValid(context));
        // The licence check after unregistering does not reach the removed callback, so its count
        // stays at 1.
        assertEquals(1, told[1]);
    }

    /**
     * Builds a callback that counts both kinds of notification in slot i of told, so two callbacks
     * can be told apart.
     */
    private static CallbackDispatcher.ContextCallback callback(int[] told, int i) {
        return new CallbackDispatcher.ContextCallback() {
            @Override
            public void onEngineContext(Context engineContext) {
                told[i]++;
            }

            @Override
            public void onReceive(Context c, Intent intent) {
                told[i]++;
            }
        };
    }
}
