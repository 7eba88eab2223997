/*
 * Checks how DpcSupport.updatePlayServices ends for each outcome of binding to the Play Store's
 * package update service, that service's answer, the Play Services install session and each
 * timeout. The intent is bound to a chosen binder: PlayStoreStandIn, a Stub with a fixed answer,
 * or nothing. Outcome records the callback. update drains the main looper, and ManualScheduler
 * lets a test fire the timeouts on demand.
 */
package com.google.android.apps.work.dpcsupport;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;

import com.google.android.apps.work.dpcsupport.EnvironmentPreparerTest.Outcome;
import com.google.android.apps.work.dpcsupport.WorkingEnvironmentCallback.Error;
import com.google.android.finsky.services.IPackageUpdateService;
import com.google.android.finsky.services.PlayStoreStandIn;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class PlayServicesUpdaterTest {

    private final Application context = RuntimeEnvironment.getApplication();
    private final ManualScheduler scheduler = new ManualScheduler();
    /**
     * Keeping the scheduler in a field lets timeoutsGiveTheirErrors fire the updater's delayed
     * timeout tasks.
     */
    private final DpcSupport dpcSupport =
            new DpcSupport(context, new ComponentName(context, "Admin"), scheduler);
    private final Outcome outcome = new Outcome();

    private void updateServiceIs(IBinder service) {
        shadowOf(context).setComponentNameAndServiceForBindServiceForIntent(
                new Intent(PlayServicesUpdater.PACKAGE_UPDATE_SERVICE_INTENT).setPackage("com.android.vending"),
                new ComponentName("com.android.vending", "PackageUpdateService"), service);
    }

    /** An update service that answers with {@code answer}, or throws if it is null. */
    private IBinder answering(final Bundle answer) {
        return new IPackageUpdateService.Stub() {
            @Override
            public Bundle updatePackage(String packageName, Bundle config) throws RemoteException {
                // A null answer means the remote call fails instead of returning a Bundle.
                if (answer == null) {
                    throw new RemoteException("update refused");
                }
                return answer;
            }
        };
    }

    private void update() {
        dpcSupport.updatePlayServices(outcome);
        // Idling delivers the service connection and its callbacks on the main thread before the
        // asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void playStoreUpdateSessionDecidesSuccess() {
        updateServiceIs(new PlayStoreStandIn(context));

        update();

        assertEquals(List.of("success"), outcome.results);
    }

    private int createPlayServicesSession() throws Exception {
        PackageInstaller.SessionParams params =
                new PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL);
        params.setAppPackageName("com.google.android.gms");
        PackageInstaller installer = context.getPackageManager().getPackageInstaller();
        int session = installer.createSession(params);
        // An open session for the Play Services package looks like an update already in progress,
        // so the updater waits on it.
        installer.openSession(session);
        return session;
    }

    @Test
    public void existingSessionIsAwaitedAndItsFailureReported() throws Exception {
        int session = createPlayServicesSession();

        update();
        // The session fails only after update has started waiting on it; the next idle delivers
        // that failure to the updater.
        shadowOf(context.getPackageManager().getPackageInstaller()).setSessionFails(session);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(List.of(Error.PLAY_SERVICES_PACKAGE_UPDATE_FAILED), outcome.results);
        // After the failed session no connection to the update service may stay bound.
        assertEquals(0, shadowOf(context).getBoundServiceConnections().size());
    }

    @Test
    public void updateServiceAnswerWithoutSuccessGivesItsError() {
        // An empty Bundle has no "success" key, which counts as the update not starting.
        updateServiceIs(answering(new Bundle()));
        update();
        assertEquals(List.of(Error.PLAY_SERVICES_UPDATE_FAILED_TO_START), outcome.results);
    }

    @Test
    public void throwingUpdateServiceGivesRemoteFailureAndIsUnbound() {
        updateServiceIs(answering(null));
        update();
        assertEquals(List.of(Error.PLAY_SERVICES_UPDATE_REMOTE_FAILURE), outcome.results);
        // The failed call must still end with the connection unbound, exactly once.
        assertEquals(1, shadowOf(context).getUnboundServiceConnections().size());
    }

    @Test
    public void timeoutsGiveTheirErrors() throws Exception {
        // Not connected within 10 seconds.
        dpcSupport.updatePlayServices(outcome);
        // No service is bound to the intent, so the connection never comes. runDelayed runs every
        // task delayed by at most the given time, so the shorter connection timeout falls due as
        // well.
        scheduler.runDelayed(PlayServicesUpdater.PLAY_SERVICES_SESSION_TIMEOUT_MS);
        // Update started, but no session within 30 seconds.
        Bundle started = new Bundle();
        started.putBoolean("success", true);
        updateServiceIs(answering(started));
        // This answer says the update started, but no session exists, so only the session timeout
        // can end the wait.
        update();
        scheduler.runDelayed(PlayServicesUpdater.PLAY_SERVICES_SESSION_TIMEOUT_MS);
        // A session that does not finish within 20 hours.
        createPlayServicesSession();
        update();
        // Any task left from an earlier run that this longest wait reaches must add nothing, as
        // the exact three-entry list below shows.
        scheduler.runDelayed(PlayServicesUpdater.PLAY_SERVICES_UPDATE_TIMEOUT_MS);

        assertEquals(List.of(Error.PLAY_SERVICES_UPDATE_CONNECTION_FAILED,
                Error.PLAY_SERVICES_SESSION_NOT_FOUND, Error.PLAY_SERVICES_UPDATE_TIMEOUT),
                outcome.results);
    }
}
