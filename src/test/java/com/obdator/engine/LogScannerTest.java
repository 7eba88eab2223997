/*
 * Runs LogScanner on its own thread against a device log built from this run's own Log output, and
 * checks what it does with three log lines. The test sets the preferences, build values, top task
 * and listeners the scanner reacts to, and starts UrlCheckSvc with one entry for bad.test. It then
 * waits for the scanner's marker in the log, writes the lines, and polls the main looper until an
 * activity is started. The finally block stops everything and restores ShadowLog so later tests do
 * not write to the file.
 */
package com.obdator.engine;

import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.obdator.engine.common.PreferenceStore;
import com.obdator.engine.secureweblib.UrlBlocker;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.Collections;
import java.util.concurrent.CountDownLatch;

import standin.UrlCheckSvc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class LogScannerTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void newProcess() throws Exception {
        EngineFixtures.newProcess();
    }

    @Test
    public void deviceLogLinesAreActedOn() throws Exception {
        // The device's log: what this run logs, read back by the logcat stand-in
        File deviceLog = new File("target/device.log");
        // Opening the file truncates it, so a marker left from an earlier run cannot end the wait
        // early. Autoflush makes each line reach the file as soon as it is logged.
        ShadowLog.stream = new PrintStream(new FileOutputStream(deviceLog), true);
        PreferenceStore.setBoolean(app, "PREF_DEVICE_ADMINISTRATION_ENABLED", true);
        PreferenceStore.setBoolean(app, "PREF_SECURE_WEB_BROWSING_ENABLED", true);
        ShadowBuild.setManufacturer("Amazon");
        ShadowBuild.setModel("KFTT");
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.topActivity = new ComponentName("com.android.settings", "com.android.settings.MasterClear");
        // The top task is the settings MasterClear activity, which the asserts expect
        // ActivityWatcher's listener to report.
        shadowOf((ActivityManager) app.getSystemService(ActivityManager.class)).setTasks(Collections.singletonList(task));
        CountDownLatch masterClear = new CountDownLatch(1);
        CountDownLatch adminRemovalBlocked = new CountDownLatch(1);
        ActivityWatcher.addListener(masterClear::countDown);
        ProtectionListenerHolder.setListener(adminRemovalBlocked::countDown);
        UrlCheckSvc service = UrlCheckSvc.start(18444, "bad.test,9,90");
        LogScanner scanner = new LogScanner(app, new Handler(Looper.getMainLooper()));
        // The scanner is a Runnable that keeps reading until stop is called, hence its own thread.
        Thread thread = new Thread(scanner);
        try {
            thread.start();
            // Waits up to 200 × 50 ms, that is 10 s, for the text "WSM:-:*" in the log before
            // writing the lines the scanner must see.
            for (int i = 0; i < 200 && !new String(Files.readAllBytes(deviceLog.toPath())).contains("WSM:-:*"); i++) {
                Thread.sleep(50);
            }
            Log.i("ActivityManager", "Starting activity: Intent { act=android.intent.action.MAIN cmp=com.example.game/.Main }");
            Log.w("PackageManager", "Not removing package " + app.getPackageName() + ": has active device admin");
            Log.i("webkit", "Page Started Url = bad.test");
            // Waits up to 100 × 50 ms, that is 5 s. The scanner posts to a main-looper Handler, so
            // each pass idles the looper to run those posts, and peek leaves the started activity
            // in place for the final check.
            for (int i = 0; i < 100 && shadowOf(app).peekNextStartedActivity() == null; i++) {
                Thread.sleep(50);
                shadowOf(Looper.getMainLooper()).idle();
            }
            assertEquals("com.example.game", ForegroundAppMonitor.getForegroundPackage());
            assertEquals(0, masterClear.getCount());
            assertEquals(0, adminRemovalBlocked.getCount());
            // The blocked page must have opened an activity whose data is the block URL, and get
            // takes that activity off the queue.
            assertEquals(UrlBlocker.getBlockUrl(app), shadowOf(app).getNextStartedActivity().getDataString());
        } finally {
            scanner.stop();
            thread.join(5000);
            service.stop();
            // Resetting the stream stops later tests from writing into device.log.
            ShadowLog.stream = null;
        }
        // Checked after finally so a thread still alive after the 5 s join fails the test.
        assertFalse(thread.isAlive());
    }
}
