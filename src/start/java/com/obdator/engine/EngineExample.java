package com.obdator.engine;

import android.app.Application;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.os.Environment;
import android.os.FileObserver;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.accessibility.AccessibilityEvent;

import com.obdator.engine.common.CloudEngine;
import com.obdator.engine.common.EngineLicenseManager;
import com.obdator.engine.common.LmExceptions;
import com.obdator.engine.common.PreferenceStore;
import com.obdator.engine.accessibilitylib.EngineAccessibilityService;
import com.obdator.engine.secureweb.SecureWebChecker;
import com.obdator.engine.secureweb.UrlBlockList;
import com.obdator.engine.secureweblib.WebSecurityMonitor;
import com.obdator.engine.info.AppInfoStore;
import com.obdator.engine.info.DeviceInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowProcess;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import standin.StradaSvc;
import standin.UrlCheckSvc;

import static org.robolectric.Shadows.shadowOf;

/**
 * What an app using the engine SDK writes: it initialises the licence (the licence service stand-in
 * refuses every keycode), then uses what the engine allows without one: malware scans against the
 * local definitions, the app inventory, the device information, the risk score, the Downloads
 * watcher, URL checks, secure browsing and the device log monitor. Where the device acts (installed
 * packages, files written, accessibility events, log lines), the example plays its part.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class EngineExample {

    @Test
    public void run() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // A device gives the app's process an id of its own; Robolectric's is 0.
        ShadowProcess.setPid(4711);
        // The folder that the directory scan walks; its fixtures become sample.apk, clean.apk and
        // twodex.apk.
        File downloads = new File(Environment.getExternalStorageDirectory(), "Download");
        // sample.apk's hash becomes a definition below, so it is the file that every scan in this
        // section should flag.
        File sample = EngineFixtures.apk(downloads, "sample.apk", "payload.bin");
        // Written to the public downloads directory; its hash is also defined, so the watcher has
        // a known file to catch once the close-after-write event arrives.
        File download = EngineFixtures.apk(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "download.apk", "new");
        // clean.apk has no definition, which gives the directory scan a negative case.
        EngineFixtures.apk(downloads, "clean.apk", "readme.txt");
        EngineFixtures.duplicateDexApk(downloads, "twodex.apk");
        // -Dinput=FILE: definition lines of the caller's own, served before the example's
        String input = System.getProperty("input", "");
        // A value that is empty or starts with "$" is treated as no input; the lines are copied
        // into a new ArrayList so that the example's definitions can be appended after the
        // caller's.
        List<String> definitions = new ArrayList<>(input.isEmpty() || input.startsWith("$")
                ? new ArrayList<String>() : Files.readAllLines(new File(input).toPath()));
        // Each definition line is a hash, a threat name and a third field; the hashes are computed
        // from the fixture files themselves, so they always match.
        definitions.add(EngineFixtures.md5(sample) + ",Example.Trojan,1");
        definitions.add(EngineFixtures.md5(download) + ",Example.Dropper,1");
        StradaSvc services = EngineFixtures.services(context.getCacheDir(), definitions.toArray(new String[0]));
        try {
            System.out.println("== Licence");
            // Tries a well-formed keycode and a short one; a licence failure is caught and printed
            // together with its cause, and the loop goes on.
            for (String keycode : new String[] { "EXAMP-LEKEY-CODE1", "SHORT" }) {
                try {
                    EngineLicenseManager.initLicense(context, keycode, null);
                    System.out.println("licence " + keycode + ": activated");
                } catch (LmExceptions.WRLicenseManagerException e) {
                    System.out.println("licence " + keycode + ": " + e + (e.getCause() == null ? "" : " <- " + e.getCause()));
                }
            }
            // Catches any unchecked exception that the check raises, so the missing licence is
            // printed instead of ending the run.
            try {
                EngineLicenseManager.checkLicenseValid(context);
            } catch (RuntimeException e) {
                System.out.println("checkLicenseValid: " + e);
            }

            System.out.println("== Cloud (needs a licence)");
            // The cloud calls run without a licence, and their return values are printed as they
            // come.
            System.out.println("scanPackages: " + CloudEngine.scanPackages(context, new String[] { EngineFixtures.md5(sample) }, true, "SYNC_SCAN")
                    + ", isEnabled: " + CloudEngine.isEnabled(context, "{}") + ", getCloudInfo: " + CloudEngine.getCloudInfo(context));

            System.out.println("== Scans (local definitions)");
            // onScanResult is left empty because only the metadata variant prints; null metadata
            // is shown as "clean".
            ScanDispatcher.ScanCallback callback = new ScanDispatcher.ScanCallback() {
                public void onScanResult(boolean isApp, String packageName, String path) {
                }

                public void onScanResultWithMetadata(boolean isApp, String packageName, String path, DefinitionMetadata metadata) {
                    System.out.println((isApp ? "app " : "file ") + path + ": " + (metadata == null ? "clean" : metadata));
                }
            };
            // Scans sample.apk by path, synchronously, before any package is registered.
            ScanDispatcher.scanPath(context, ScanDispatcher.ScanType.SYNC_SCAN, sample.getPath(), callback);
            // A package whose source APK is sample.apk, so the package scan should hit the same
            // definition as the file scan did.
            PackageInfo pkg = new PackageInfo();
            pkg.packageName = "com.example.sample";
            pkg.versionName = "1.0";
            pkg.applicationInfo = new ApplicationInfo();
            pkg.applicationInfo.packageName = pkg.packageName;
            pkg.applicationInfo.sourceDir = sample.getPath();
            shadowOf(context.getPackageManager()).installPackage(pkg);
            // Gives the package a recorded installer before the inventory is queried.
            context.getPackageManager().setInstallerPackageName(pkg.packageName, "com.example.store");
            ScanDispatcher.scanPackage(context, ScanDispatcher.ScanType.SYNC_SCAN, pkg.packageName, callback);
            // Walks the whole Download folder, which holds the flagged sample, the clean APK and
            // the two-dex APK.
            ScanDispatcher.scanDirectory(context, downloads.getPath());
            System.out.println("found: " + ScanDispatcher.finishScan(context));
            // Reads the engine's scan log under webroot on external storage in one piece.
            System.out.print("scanlog.txt:\n" + new String(Files.readAllBytes(new File(Environment.getExternalStorageDirectory(), "webroot/scanlog.txt").toPath())));

            System.out.println("== Installed apps");
            // try-with-resources closes the cursor; only the listed columns are requested and
            // dumped.
            try (Cursor c = AppInfoStore.queryInstalled(context, new String[] { "packagename", "filepath", "md5", "malwaretype", "origin", "versionname" }, null, null, null)) {
                System.out.print(DatabaseUtils.dumpCursorToString(c));
            }

            System.out.println("== Running apps");
            try (Cursor c = AppInfoStore.queryRunning(context, new String[] { "processid", "processname", "packagelist", "md5" }, null, null, null)) {
                System.out.print(DatabaseUtils.dumpCursorToString(c));
            }

            System.out.println("== Device information");
            System.out.println(new DeviceInfo(context));

            System.out.println("== Risk factors");
            // computeRiskFactors stores its results where the enum constants expose them, and the
            // loop reads them back through getValue and getDescription.
            new RiskScoreCalculator().computeRiskFactors(context);
            for (RiskScore.RiskFactorTypeEnum factor : RiskScore.RiskFactorTypeEnum.values()) {
                System.out.println(factor + " = " + factor.getValue() + " " + factor.getDescription());
            }

            System.out.println("== Downloads watcher");
            // restart starts the watcher; deviceWritesFile then delivers the close-after-write
            // event, and the lookup in MalwareFoundFileList shows whether the written file was
            // scanned and recorded.
            FileSystemWatcher watcher = new FileSystemWatcher(context);
            watcher.restart();
            deviceWritesFile(download);
            System.out.println(download.getName() + " found: " + (MalwareFoundFileList.getByFilePath(context, download.getPath()) != null));
            watcher.stop();
        } finally {
            // Stopped even when a section throws, so the first phase's services never outlive it.
            services.stop();
        }

        UrlCheckSvc urlService = UrlCheckSvc.start(18444, "bad.example.test,9,95,65:100", "good.example.test,8,5");
        try {
            System.out.println("== URL checks");
            UrlBlockList.add(context, "http://blocked.example.test");
            for (String url : new String[] { "http://bad.example.test/x", "good.example.test", "other.example.test", "http://blocked.example.test" }) {
                System.out.println(url + ": " + SecureWebChecker.check(context, url));
            }

            System.out.println("== Secure browsing");
            PackageInfo browser = new PackageInfo();
            browser.packageName = "com.android.browser";
            shadowOf(context.getPackageManager()).installPackage(browser);
            // Counted down by onUrlChanged, so the test can wait up to 10 seconds for the
            // monitor's asynchronous reaction.
            CountDownLatch redirected = new CountDownLatch(1);
            WebSecurityMonitor monitor = new WebSecurityMonitor(context, new Handler(Looper.getMainLooper()), new WebSecurityMonitor.WebSecurityListener() {
                public String resolveUrl(Context c, String url) {
                    // A blocked site: only the blank page
                    return SecureWebChecker.check(c, url) == SecureWebChecker.BLOCKED ? "use_default" : EMPTY_VALUE;
                }

                public void onUrlChanged(String url) {
                    System.out.println("redirected away from " + url);
                    redirected.countDown();
                }
            }).start();
            AccessibilityEvent event = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_VIEW_TEXT_CHANGED);
            event.setPackageName(browser.packageName);
            event.getText().add("bad.example.test/x");
            // The event is handed straight to a service built by Robolectric, which delivers no
            // accessibility events on its own.
            Robolectric.setupService(EngineAccessibilityService.class).onAccessibilityEvent(event);
            // The result of the wait is ignored: on a timeout the run goes on, and the next line
            // shows whatever activity was started.
            redirected.await(10, TimeUnit.SECONDS);
            System.out.println("browser opened: " + shadowOf((Application) context).getNextStartedActivity().getDataString());
            monitor.stop();

            System.out.println("== Device log (Kindle Fire, secure browsing and device administration on)");
            // Every android.util.Log call is copied by ShadowLog into this file, which the test
            // polls; streaming is switched off again near the end of the section.
            File deviceLog = new File("target/device.log");
            ShadowLog.stream = new PrintStream(new FileOutputStream(deviceLog), true);
            // The device values and both preferences are set before the scanner is created, so it
            // sees them from its first pass.
            ShadowBuild.setManufacturer("Amazon");
            ShadowBuild.setModel("KFTT");
            PreferenceStore.setBoolean(context, "PREF_SECURE_WEB_BROWSING_ENABLED", true);
            PreferenceStore.setBoolean(context, "PREF_DEVICE_ADMINISTRATION_ENABLED", true);
            // Called when device-admin removal is blocked; it only prints.
            ProtectionListenerHolder.setListener(() -> System.out.println("device admin removal blocked"));
            LogScanner scanner = new LogScanner(context, new Handler(Looper.getMainLooper()));
            // LogScanner is a Runnable that runs on its own thread until stop, and the thread is
            // then joined for up to 5 seconds.
            Thread thread = new Thread(scanner);
            thread.start();
            // Waits up to 10 seconds (200 rounds of 50 ms) for the marker line to appear in the
            // file, so the lines below are logged only after the scanner is running.
            for (int i = 0; i < 200 && !new String(Files.readAllBytes(deviceLog.toPath())).contains("WSM:-:*"); i++) {
                Thread.sleep(50);
            }
            Log.i("ActivityManager", "Starting activity: Intent { act=android.intent.action.MAIN cmp=com.example.game/.Main }");
            Log.w("PackageManager", "Not removing package " + context.getPackageName() + ": has active device admin");
            Log.i("webkit", "Page Started Url = bad.example.test");
            // Gives the scanner thread 2 seconds to read the lines, then runs whatever it posted
            // to the main-looper handler.
            Thread.sleep(2000);
            shadowOf(Looper.getMainLooper()).idle();
            scanner.stop();
            thread.join(5000);
            // Stops copying log output to the file before the foreground app and the opened page
            // are printed.
            ShadowLog.stream = null;
            System.out.println("foreground app: " + ForegroundAppMonitor.getForegroundPackage() + ", browser opened: "
                    + shadowOf((Application) context).getNextStartedActivity().getDataString());
        } finally {
            // Stopped even when a section throws.
            urlService.stop();
        }
    }

    /** The device's part: Robolectric's file observer reports no CLOSE_WRITE, so it is delivered here */
    @SuppressWarnings("unchecked")
    private static void deviceWritesFile(File file) throws ReflectiveOperationException {
        // Reads FileSystemWatcher's static observers list by reflection and takes the first
        // observer as the one watching the download; the file's bare name is passed, matching
        // FileObserver's path relative to the watched folder.
        Field observers = FileSystemWatcher.class.getDeclaredField("observers");
        observers.setAccessible(true);
        ((List<FileObserver>) observers.get(null)).get(0).onEvent(FileObserver.CLOSE_WRITE, file.getName());
    }
}
