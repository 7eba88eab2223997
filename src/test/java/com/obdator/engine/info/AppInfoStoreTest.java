/*
 * Checks the app and device information the engine reads from the platform. This covers installed
 * and running apps as cursors, per-file archive info, a JSON device description and the system-app
 * test. Packages and accounts are put in place through Robolectric shadows before each query. Each
 * test starts from fresh engine state, with APKs written under the cache's apps directory.
 */
package com.obdator.engine.info;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Application;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.os.Build;

import com.obdator.engine.EngineFixtures;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class AppInfoStoreTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private File dir;

    @Before
    public void newProcess() throws Exception {
        EngineFixtures.newProcess();
        dir = new File(context.getCacheDir(), "apps");
    }

    @Test
    public void installedAppsComeWithHashInstallerAndVersion() throws Exception {
        // An APK with no extra entries, enough for hashing and for the package record.
        File apk = EngineFixtures.apk(dir, "sample.apk");
        PackageInfo pkg = new PackageInfo();
        pkg.packageName = "com.example.sample";
        pkg.versionName = "2.1";
        pkg.applicationInfo = new ApplicationInfo();
        pkg.applicationInfo.sourceDir = apk.getPath();
        shadowOf(context.getPackageManager()).installPackage(pkg);
        // The installer package name is what the origin column reports.
        context.getPackageManager().setInstallerPackageName(pkg.packageName, "com.example.store");
        // The query takes a projection, a selection with its arguments and a sort order, the way a
        // content provider does. filepath matches the package's sourceDir.
        try (Cursor c = AppInfoStore.queryInstalled(context, new String[] { "md5", "origin", "versionname", "certs" }, "filepath=?", new String[] { apk.getPath() }, null)) {
            assertTrue(c.moveToFirst());
            assertEquals(EngineFixtures.md5(apk), c.getString(0));
            assertEquals("com.example.store", c.getString(1));
            assertEquals("2.1", c.getString(2));
            // certs is a JSON array in text form. This package has no signatures, so it is "[]".
            assertEquals("[]", c.getString(3));
        }
    }

    @Test
    public void runningAppsComeWithTheirProcess() {
        // A null projection returns every column, so the columns below are looked up by name.
        try (Cursor c = AppInfoStore.queryRunning(context, null, null, null, null)) {
            assertTrue(c.moveToFirst());
            assertEquals(context.getPackageName(), c.getString(c.getColumnIndexOrThrow("packagename")));
            assertEquals(context.getApplicationInfo().sourceDir, c.getString(c.getColumnIndexOrThrow("filepath")));
            // packagelist names the packages of the process and includes the app's own.
            assertTrue(c.getString(c.getColumnIndexOrThrow("packagelist")).contains(context.getPackageName()));
        }
    }

    @Test
    public void archiveCacheFollowsFileContent() throws Exception {
        File apk = EngineFixtures.apk(dir, "a.apk", "one.txt");
        String before = AppInfoStore.ArchiveInfoCache.getInfo(context, apk.getPath()).computeMd5(apk.getPath());
        // Replaces the file's content under the same path. The next lookup must not answer with
        // the hash of the earlier content.
        Files.copy(EngineFixtures.apk(dir, "b.apk", "two.txt").toPath(), apk.toPath(), StandardCopyOption.REPLACE_EXISTING);
        String after = AppInfoStore.ArchiveInfoCache.getInfo(context, apk.getPath()).computeMd5(apk.getPath());
        assertNotEquals(before, after);
        // The new hash equals a fresh MD5 of the replaced file.
        assertEquals(EngineFixtures.md5(apk), after);
    }

    @Test
    public void deviceInfoHasAccountBuildOsAndTelephony() throws Exception {
        // Adds an account through the AccountManager shadow so account_info has an email to
        // report.
        shadowOf(AccountManager.get(context)).addAccount(new Account("user@example.com", "com.example"));
        // DeviceInfo's toString is parsed as JSON. Its account, build, os and telephony sections
        // are checked below.
        JSONObject json = new JSONObject(new DeviceInfo(context).toString());
        assertEquals("user@example.com", json.getJSONObject("account_info").getString("email"));
        assertEquals(Build.MODEL, json.getJSONObject("build_info").getString("model"));
        assertEquals(String.valueOf(Build.VERSION.SDK_INT), json.getJSONObject("os_info").getString("sdk"));
        // Only the key is checked, since the value depends on the emulated phone.
        assertTrue(json.getJSONObject("telephony_info").has("phone_type"));
    }

    @Test
    public void systemAppsAreTold() {
        PackageInfo pkg = new PackageInfo();
        pkg.packageName = "com.example.system";
        pkg.applicationInfo = new ApplicationInfo();
        // FLAG_SYSTEM alone is enough for isSystemApp to report true, with no APK involved.
        pkg.applicationInfo.flags = ApplicationInfo.FLAG_SYSTEM;
        shadowOf(context.getPackageManager()).installPackage(pkg);
        assertTrue(AppInfoStore.isSystemApp(context, "com.example.system"));
    }
}
