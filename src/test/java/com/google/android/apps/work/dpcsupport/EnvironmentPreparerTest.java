/*
 * Drives DpcSupport.prepareWorkingEnvironment from start to end under Robolectric and checks the
 * single outcome of each run. Before every test, Play Store version 1 is installed, so each run
 * starts with an outdated Play Store. After every test, the download URL property is cleared, so a
 * test that sets no URL has no download source. prepare posts the work to the main looper and
 * drains it, so the callback has landed in Outcome before the asserts run.
 */
package com.google.android.apps.work.dpcsupport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Application;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;

import com.google.android.apps.work.dpcsupport.WorkingEnvironmentCallback.Error;
import com.google.android.finsky.services.PlayStoreStandIn;
import com.google.android.gms.checkin.CheckinService;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class EnvironmentPreparerTest {

    /** Records how a request ended: "success" or the Error. */
    static class Outcome extends WorkingEnvironmentCallback {
        /**
         * Entries are appended in call order. Comparing the whole list therefore also proves that
         * exactly one callback arrived.
         */
        final List<Object> results = new ArrayList<>();

        @Override
        public void onSuccess() {
            results.add("success");
        }

        @Override
        public void onFailure(Error error) {
            results.add(error);
        }
    }

    private final Application context = RuntimeEnvironment.getApplication();
    private final ComponentName admin = new ComponentName(context, "Admin");
    private final DevicePolicyManager dpm =
            (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
    /**
     * ManualScheduler runs zero-delay tasks on the spot. Delayed ones, such as timeouts, never
     * fire here because no test calls runDelayed.
     */
    private final DpcSupport dpcSupport = new DpcSupport(context, admin, new ManualScheduler());
    private final Outcome outcome = new Outcome();

    static void install(String packageName, int versionCode) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.versionCode = versionCode;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
    }

    @Before
    public void outdatedPlayStore() {
        // Version 1 is low enough that the preparation reports the store as outdated, as the
        // plain-admin test expects.
        install("com.android.vending", 1);
    }

    @After
    public void forgetDownload() {
        // Without this, a URL left by the success test would turn the next test's failed download
        // into a successful one.
        System.clearProperty(PlayStoreDownloader.PLAY_STORE_URL_SETTING);
    }

    private void prepare() {
        dpcSupport.prepareWorkingEnvironment(outcome, new Handler(Looper.getMainLooper()), true);
        // Idling runs everything posted to the main handler, including work posted by those tasks,
        // before the asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void deviceOwnerGetsPlayStoreAndPlayServicesUpdatedAndWorkAccountReady() throws Exception {
        shadowOf(dpm).setDeviceOwner(admin);
        // A Play Services package must be present because the run is expected to open an update
        // session for it too.
        install("com.google.android.gms", 10000000);
        File download = File.createTempFile("playstore", ".apk");
        download.deleteOnExit();
        Files.write(download.toPath(), new byte[] {1, 2, 3});
        // A file URI lets the download read this local three-byte file instead of a network
        // source.
        System.setProperty(PlayStoreDownloader.PLAY_STORE_URL_SETTING, download.toURI().toString());
        context.registerReceiver(new CheckinService(),
                new IntentFilter(CheckinService.ACTION_CHECKIN), Context.RECEIVER_EXPORTED);
        // Binding the update service intent to PlayStoreStandIn supplies the answer and install
        // session that the Play Services update waits for.
        shadowOf(context).setComponentNameAndServiceForBindServiceForIntent(
                new Intent(PlayServicesUpdater.PACKAGE_UPDATE_SERVICE_INTENT).setPackage("com.android.vending"),
                new ComponentName("com.android.vending", "PackageUpdateService"),
                new PlayStoreStandIn(context));
        AccountManager accounts = AccountManager.get(context);
        // The preparation must remove this existing account: the asserts below expect no account
        // of this type afterwards.
        shadowOf(accounts).addAccount(new Account("enroller@example.com", "com.google"));

        prepare();

        assertEquals(List.of("success"), outcome.results);
        List<String> installed = new ArrayList<>();
        for (PackageInstaller.SessionInfo session
                : context.getPackageManager().getPackageInstaller().getAllSessions()) {
            installed.add(session.getAppPackageName());
        }
        // The order is part of the check: the Play Store session must come before the Play
        // Services one.
        assertEquals(List.of("com.android.vending", "com.google.android.gms"), installed);
        assertEquals(0, accounts.getAccountsByType("com.google").length);
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, context.getPackageManager()
                .getComponentEnabledSetting(WorkAccountAuthenticatorEnabler.WORK_ACCOUNT_AUTHENTICATOR));
    }

    @Test
    public void noAdminIsRefusedAndPlainAdminIsToldPlayStoreIsOutdated() {
        // With no admin at all, the refusal is a thrown exception, not an Error passed to the
        // callback.
        assertThrows(IllegalStateException.class, this::prepare);

        shadowOf(dpm).setActiveAdmin(admin);
        prepare();

        // Being an active admin without being device owner is enough to get a reply. The outdated
        // store from the setup is reported as an error, not updated.
        assertEquals(List.of(Error.PLAY_STORE_OUTDATED), outcome.results);
    }

    @Test
    public void failedDownloadEndsPreparationWithContactsShownAgain() {
        shadowOf(dpm).setDeviceOwner(admin);
        install("com.google.android.contacts", 1);

        // No URL property is set, so the download has no source and must fail.
        prepare();

        assertEquals(List.of(Error.PLAY_STORE_DOWNLOAD_FAILED), outcome.results);
        // The contacts package must have been hidden at some point during the run and shown again
        // once the run ended in failure.
        assertTrue(shadowOf(dpm).wasPackageEverHidden("com.google.android.contacts"));
        assertFalse(dpm.isApplicationHidden(admin, "com.google.android.contacts"));
    }
}
