/*
 * Exercises the scan dispatcher end to end against definitions served by a local StradaSvc. Each
 * test starts from fresh engine state and builds a sample APK whose MD5 is named by one served
 * definition, then scans it by path, by installed package or by whole directory. Results are
 * checked where the scan leaves them: the returned or reported metadata, the found-file and
 * found-app lists, the appinfo.db cache and the scan log. The services are stopped after every
 * test.
 */
package com.obdator.engine;

import android.app.Application;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import com.obdator.engine.common.PreferenceStore;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;

import standin.StradaSvc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ScanDispatcherTest {

    /**
     * The one application context every scan, list and database call in this class uses.
     */
    private final Context context = RuntimeEnvironment.getApplication();
    private File dir;
    private File sample;
    private StradaSvc services;

    @Before
    public void setUp() throws Exception {
        // Clears engine state left by earlier tests before the sample and the services are built.
        EngineFixtures.newProcess();
        dir = new File(context.getCacheDir(), "scan");
        // An APK with a single payload entry. Its MD5 is what the second served line names, so
        // scanning it must match Test.Trojan.
        sample = EngineFixtures.apk(dir, "sample.apk", "payload.bin");
        // A served line whose category is not a number is skipped; the definitions after it still load
        services = EngineFixtures.services(context.getCacheDir(), "0123456789abcdef0123456789abcdef,Some.Name,seven",
                EngineFixtures.md5(sample) + ",Test.Trojan,1");
    }

    @After
    public void tearDown() {
        services.stop();
    }

    @Test
    public void syncScanFindsKnownFileReportsAndCachesIt() {
        DefinitionMetadata[] reported = new DefinitionMetadata[1];
        // A synchronous scan both returns the match and reports it through the callback. Only the
        // metadata variant of the callback is recorded here.
        DefinitionMetadata found = ScanDispatcher.scanPath(context, ScanDispatcher.ScanType.SYNC_SCAN, sample.getPath(), new ScanDispatcher.ScanCallback() {
            public void onScanResult(boolean isApp, String packageName, String path) {
            }

            public void onScanResultWithMetadata(boolean isApp, String packageName, String path, DefinitionMetadata metadata) {
                reported[0] = metadata;
            }
        });
        assertEquals("Test.Trojan", found.getName());
        // The served category 1 comes back as DefinitionCategoryEnum.Trojan.
        assertEquals(DefinitionCategoryEnum.Trojan, found.getCategory());
        // The callback receives the same object that scanPath returns, not an equal one.
        assertSame(found, reported[0]);
        assertEquals(1, MalwareFoundFileList.size(context));
        SQLiteDatabase db = SQLiteDatabase.openDatabase(context.getDatabasePath("appinfo.db").getPath(), null, SQLiteDatabase.OPEN_READONLY);
        // The cache row is keyed by file path and holds the served category number, 1, as
        // malwaretype.
        assertEquals(1, DatabaseUtils.longForQuery(db, "select malwaretype from appinfocache where filepath=?", new String[] { sample.getPath() }));
        db.close();
    }

    @Test
    public void ignoredFileIsNotAddedToFoundList() {
        MalwareIgnoreList.addFile(context, sample.getPath());
        // The hash still matches, but an ignore-listed path gives null and is not recorded as
        // found.
        assertNull(ScanDispatcher.scanPath(context, ScanDispatcher.ScanType.SYNC_SCAN, sample.getPath(), null));
        assertEquals(0, MalwareFoundFileList.size(context));
    }

    @Test
    public void storedDefinitionsServeWhenSourceIsUnreachable() throws Exception {
        // Scanning a clean file first makes the engine fetch and store the definitions while the
        // service is still up.
        ScanDispatcher.scanPath(context, ScanDispatcher.ScanType.SYNC_SCAN, EngineFixtures.apk(dir, "clean.apk").getPath(), null);
        services.stop();
        // SYNC_ES always asks the source first; the update fails and the stored definitions are used
        assertEquals("Test.Trojan", ScanDispatcher.scanPath(context, ScanDispatcher.ScanType.SYNC_ES, sample.getPath(), null).getName());
    }

    @Test
    public void asyncPackageScanIsCountedByFinishScan() {
        PackageInfo pkg = new PackageInfo();
        pkg.packageName = "com.example.sample";
        pkg.applicationInfo = new ApplicationInfo();
        pkg.applicationInfo.sourceDir = sample.getPath();
        shadowOf(context.getPackageManager()).installPackage(pkg);
        // An asynchronous package scan returns null at once. Its detection shows up only when
        // finishScan counts it.
        assertNull(ScanDispatcher.scanPackage(context, ScanDispatcher.ScanType.ASYNC_SCAN, pkg.packageName, null));
        // finishScan returns the number of detections, here 1. It also adds the app to the
        // found-app list and stores a positive last_scan time.
        assertEquals(1, ScanDispatcher.finishScan(context));
        assertEquals(1, MalwareFoundAppList.size(context));
        assertTrue(PreferenceStore.getLong(context, "last_scan") > 0);
    }

    @Test
    public void directoryScanFindsDuplicateDexAndWritesScanLog() throws Exception {
        // Besides the matching sample, this APK is detected by its repeated dex entry rather than
        // by a served hash.
        EngineFixtures.duplicateDexApk(dir, "twodex.apk");
        EngineFixtures.apk(dir, "clean.apk", "readme.txt");
        ScanDispatcher.scanDirectory(context, dir.getPath());
        // 2 is the sample's hash match plus twodex.apk. The clean APK is not counted.
        assertEquals(2, ScanDispatcher.finishScan(context));
        // The log's place is fixed when ScanLog loads (in an earlier test's storage here)
        Field logPath = ScanLog.class.getDeclaredField("logPath");
        // logPath is private and static, so it is read through reflection with a null receiver.
        logPath.setAccessible(true);
        String log = new String(Files.readAllBytes(new File((String) logPath.get(null)).toPath()));
        assertTrue(log, log.contains("DETECTION: Test.Trojan - " + sample.getPath()));
        assertTrue(log, log.contains("DETECTION: Multiple.Dex.Entries - " + dir + "/twodex.apk"));
        // Clean files are logged too, with their path between separators but without a DETECTION
        // line.
        assertTrue(log, log.contains(" - " + dir + "/clean.apk - "));
    }
}
