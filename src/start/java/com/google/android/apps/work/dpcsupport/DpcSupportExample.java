/*
 * Sets up a simulated device and drives DpcSupport through its three jobs one after another,
 * printing each outcome. Each asynchronous job reports to one shared callback that appends to
 * results, and awaitResult idles the main looper until an answer appears, prints the library's new
 * log lines and removes that answer, so each job must be awaited before the next one starts. The
 * proxy job is checked by sending restriction messages under chosen calling uids and reading back
 * what DevicePolicyManager stored. The scheduler and the download server are shut down at the end.
 */
package com.google.android.apps.work.dpcsupport;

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
import android.content.pm.Signature;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;

import com.google.android.apps.work.dpcsupport.WorkingEnvironmentCallback.Error;
import com.google.android.finsky.services.PlayStoreStandIn;
import com.google.android.gms.checkin.CheckinService;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBinder;
import org.robolectric.shadows.ShadowLog;

/**
 * A device-policy app, Device Owner on a device simulated by Robolectric, runs the library's three
 * jobs. The device (the host) has an outdated stand-in Play Store signed with the debug key,
 * outdated Play Services, a check-in service and an enroller account.
 * Run: mvn -q -Pstart test -Dstart.class=DpcSupportExample
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class DpcSupportExample {

    private static final int PLAY_STORE_UID = 10042;

    private final Application context = RuntimeEnvironment.getApplication();
    /**
     * Holds answers that have not been printed yet; it is a thread-safe list because callbacks
     * append to it while the test thread polls it, and awaitResult removes the head so that the
     * next job starts from empty.
     */
    private final List<Object> results = new CopyOnWriteArrayList<>();
    /**
     * One callback shared by every job; it records only which method fired, plus the error when
     * there is one.
     */
    private final WorkingEnvironmentCallback callback = new WorkingEnvironmentCallback() {
        @Override
        public void onSuccess() {
            results.add("onSuccess");
        }

        @Override
        public void onFailure(Error error) {
            results.add("onFailure(" + error + ")");
        }
    };
    /**
     * Index of the first "dpcsupport" log line not yet printed; it persists across awaitResult
     * calls, so each call prints only the lines logged since the previous one.
     */
    private int logsShown;

    /**
     * Registers a package with a single signature in the shadow package manager and maps the uid
     * to its name, so uid-based lookups of the caller resolve to this package.
     */
    private static void install(String packageName, int versionCode, int uid, Signature signature) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.versionCode = versionCode;
        info.signatures = new Signature[] {signature};
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setNameForUid(uid, packageName);
    }

    /** Lets the main thread run until the job reports, and prints the library's log meanwhile. */
    private void awaitResult(String job) throws InterruptedException {
        // Gives each job up to 20 seconds; idling runs whatever was posted to the main looper, and
        // the 10 ms sleep leaves time for work on the scheduler thread.
        long end = System.currentTimeMillis() + 20000;
        while (results.isEmpty() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // Only lines logged under the "dpcsupport" tag are printed; logsShown advances past them
        // so they are not printed again.
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("dpcsupport");
        for (; logsShown < logs.size(); logsShown++) {
            System.out.println("  log: " + logs.get(logsShown).msg);
        }
        // If nothing arrived in time, "no answer" is printed and results stays empty, so an answer
        // that comes late would be credited to the next job.
        System.out.println(job + ": " + (results.isEmpty() ? "no answer" : results.remove(0)));
    }

    /**
     * Sends one managed-configuration message to the proxy binder as if it came from the given
     * uid, and returns the server value now stored for the app, so a message that was not applied
     * shows whatever value was stored before.
     */
    private String playStoreSends(IBinder proxy, int uid, String server) throws Exception {
        Message message = Message.obtain();
        Bundle restrictions = new Bundle();
        restrictions.putString("server", server);
        message.getData().putString("packageName", "com.example.mail");
        message.getData().putBundle("applicationRestrictions", restrictions);
        // Makes the proxy see this uid as the caller of the message that follows.
        ShadowBinder.setCallingUid(uid);
        new Messenger(proxy).send(message);
        // The message reaches its handler through the main looper, so the looper is idled before
        // the restrictions are read back.
        shadowOf(Looper.getMainLooper()).idle();
        DevicePolicyManager dpm = context.getSystemService(DevicePolicyManager.class);
        return server + "; com.example.mail's restrictions now say server=" + dpm.getApplicationRestrictions(
                new ComponentName(context, "Admin"), "com.example.mail").getString("server");
    }

    @Test
    public void run() throws Exception {
        // The device.
        ComponentName admin = new ComponentName(context, "Admin");
        // Makes the Admin component Device Owner, the component that DpcSupport is given below.
        shadowOf(context.getSystemService(DevicePolicyManager.class)).setDeviceOwner(admin);
        install("com.android.vending", 1, PLAY_STORE_UID, Constants.PLAY_STORE_DEBUG_KEY);
        // Play Services, with an arbitrary one-byte signature and registered under the uid that
        // playStoreSends later uses for a sender that is not the Play Store.
        install("com.google.android.gms", 10000000, 10043, new Signature(new byte[] {1}));
        PlayStoreStandIn playStore = new PlayStoreStandIn(context);
        shadowOf(context).setComponentNameAndServiceForBindServiceForIntent(
                new Intent(PlayServicesUpdater.PACKAGE_UPDATE_SERVICE_INTENT).setPackage("com.android.vending"),
                new ComponentName("com.android.vending", "PackageUpdateService"), playStore);
        String download = playStore.serveDownload(new byte[] {'a', 'p', 'k'});
        System.setProperty(PlayStoreDownloader.PLAY_STORE_URL_SETTING, download);
        System.out.println("Play Store download served at " + download);
        // Exported, so a broadcast of CheckinService.ACTION_CHECKIN during preparation reaches
        // this receiver.
        context.registerReceiver(new CheckinService(),
                new IntentFilter(CheckinService.ACTION_CHECKIN), Context.RECEIVER_EXPORTED);
        AccountManager accounts = AccountManager.get(context);
        // An account of type com.google that exists before preparation; the count printed after
        // preparation shows whether the account was removed.
        shadowOf(accounts).addAccount(new Account("enroller@example.com", "com.google"));

        // The device-policy app.
        ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor();
        // The single-thread scheduler is handed to DpcSupport for its timed work and shut down at
        // the end, so no worker thread outlives the test.
        DpcSupport dpcSupport = new DpcSupport(context, admin, scheduler);

        // Callbacks go to a handler on the main looper, so they run only when awaitResult idles
        // that looper.
        dpcSupport.prepareWorkingEnvironment(callback, new Handler(Looper.getMainLooper()), true);
        awaitResult("1. prepareWorkingEnvironment");
        PackageInstaller installer = context.getPackageManager().getPackageInstaller();
        // Lists the install sessions that preparation opened before they are abandoned.
        for (PackageInstaller.SessionInfo session : installer.getAllSessions()) {
            System.out.println("  install session for " + session.getAppPackageName());
            // The device forgets finished sessions (Robolectric keeps them).
            installer.abandonSession(session.getSessionId());
        }
        System.out.println("  Google accounts left: " + accounts.getAccountsByType("com.google").length);
        System.out.println("  work authenticator enabled: " + (context.getPackageManager()
                .getComponentEnabledSetting(WorkAccountAuthenticatorEnabler.WORK_ACCOUNT_AUTHENTICATOR)
                == PackageManager.COMPONENT_ENABLED_STATE_ENABLED));

        // Reuses the same callback; results is empty again at this point because awaitResult
        // removed the previous answer.
        dpcSupport.updatePlayServices(callback);
        awaitResult("2. updatePlayServices");

        dpcSupport.enableManagedConfigurationsProxy();
        // Binds the proxy service directly through Robolectric and takes its binder, which
        // playStoreSends then talks to.
        IBinder proxy = Robolectric.setupService(ManagedConfigurationsProxyService.class)
                .onBind(new Intent());
        System.out.println("3. proxy enabled; the Play Store sends "
                + playStoreSends(proxy, PLAY_STORE_UID, "mail.example.com"));
        // The same kind of message sent under Play Services' uid; the printed value shows whether
        // the proxy applied it.
        System.out.println("   another app sends " + playStoreSends(proxy, 10043, "evil.example.com"));
        // After disabling, the Play Store's uid is used again, so any difference in the printed
        // value comes from the proxy's enabled state alone.
        dpcSupport.disableManagedConfigurationsProxy();
        System.out.println("   proxy disabled; the Play Store sends "
                + playStoreSends(proxy, PLAY_STORE_UID, "new.example.com"));

        scheduler.shutdownNow();
        playStore.stopServing();
    }
}
