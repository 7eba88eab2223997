package com.obdator.engine;

import android.app.Application;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.os.Environment;

import com.obdator.engine.common.CloudEngine;
import com.obdator.engine.common.EngineLicenseManager;
import com.obdator.engine.common.LmExceptions;
import com.obdator.engine.info.AppInfoStore;
import com.obdator.engine.info.DeviceInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.file.Files;

import standin.StradaSvc;

import static org.robolectric.Shadows.shadowOf;

/**
 * What an app using the engine SDK writes: it initialises the licence (the licence service stand-in
 * refuses every keycode), then uses what the engine allows without one: malware scans against the
 * local definitions, the app inventory, the device information and the risk score.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class EngineExample {

    @Test
    public void run() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        File downloads = new File(Environment.getExternalStorageDirectory(), "Download");
        File sample = EngineFixtures.apk(downloads, "sample.apk", "payload.bin");
        EngineFixtures.apk(downloads, "clean.apk", "readme.txt");
        EngineFixtures.duplicateDexApk(downloads, "twodex.apk");
        StradaSvc services = EngineFixtures.services(context.getCacheDir(), EngineFixtures.md5(sample) + ",Example.Trojan,1");
        try {
            System.out.println("== Licence");
            for (String keycode : new String[] { "EXAMP-LEKEY-CODE1", "SHORT" }) {
                try {
                    EngineLicenseManager.initLicense(context, keycode, null);
                    System.out.println("licence " + keycode + ": activated");
                } catch (LmExceptions.WRLicenseManagerException e) {
                    System.out.println("licence " + keycode + ": " + e + (e.getCause() == null ? "" : " <- " + e.getCause()));
                }
            }
            try {
                EngineLicenseManager.checkLicenseValid(context);
            } catch (RuntimeException e) {
                System.out.println("checkLicenseValid: " + e);
            }

            System.out.println("== Cloud (needs a licence)");
            System.out.println("scanPackages: " + CloudEngine.scanPackages(context, new String[] { EngineFixtures.md5(sample) }, true, "SYNC_SCAN")
                    + ", isEnabled: " + CloudEngine.isEnabled(context, "{}") + ", getCloudInfo: " + CloudEngine.getCloudInfo(context));

            System.out.println("== Scans (local definitions)");
            ScanDispatcher.ScanCallback callback = new ScanDispatcher.ScanCallback() {
                public void onScanResult(boolean isApp, String packageName, String path) {
                }

                public void onScanResultWithMetadata(boolean isApp, String packageName, String path, DefinitionMetadata sfd) {
                    System.out.println((isApp ? "app " : "file ") + path + ": " + (sfd == null ? "clean" : sfd));
                }
            };
            ScanDispatcher.scanPath(context, ScanDispatcher.ScanType.SYNC_SCAN, sample.getPath(), callback);
            PackageInfo pkg = new PackageInfo();
            pkg.packageName = "com.example.sample";
            pkg.versionName = "1.0";
            pkg.applicationInfo = new ApplicationInfo();
            pkg.applicationInfo.packageName = pkg.packageName;
            pkg.applicationInfo.sourceDir = sample.getPath();
            shadowOf(context.getPackageManager()).installPackage(pkg);
            context.getPackageManager().setInstallerPackageName(pkg.packageName, "com.example.store");
            ScanDispatcher.scanPackage(context, ScanDispatcher.ScanType.SYNC_SCAN, pkg.packageName, callback);
            ScanDispatcher.scanDirectory(context, downloads.getPath());
            System.out.println("found: " + ScanDispatcher.finishScan(context));
            System.out.print("scanlog.txt:\n" + new String(Files.readAllBytes(new File(Environment.getExternalStorageDirectory(), "webroot/scanlog.txt").toPath())));

            System.out.println("== Installed apps");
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
            new RiskScoreCalculator().computeRiskFactors(context);
            for (RiskScore.RiskFactorTypeEnum factor : RiskScore.RiskFactorTypeEnum.values()) {
                System.out.println(factor + " = " + factor.getValue() + " " + factor.getDescription());
            }
        } finally {
            services.stop();
        }
    }
}
