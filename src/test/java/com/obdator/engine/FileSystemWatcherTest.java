/*
 * Checks FileSystemWatcher's handling of apks written to the public Downloads folder. Only
 * bad.apk's digest is known at first. The test restarts the watcher and feeds write events
 * straight to its first observer. It then checks the immediate result, rewrites the definitions
 * and waits for the pending processing, after which later.apk must have moved to quarantine while
 * the others stay.
 */
package com.obdator.engine;

import android.app.Application;
import android.content.Context;
import android.os.Environment;
import android.os.FileObserver;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.List;

import standin.StradaSvc;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class FileSystemWatcherTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void newProcess() throws Exception {
        EngineFixtures.newProcess();
    }

    @Test
    public void writtenDownloadsAreCheckedAndCleanOnesHandedToQuarantine() throws Exception {
        File downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        File bad = EngineFixtures.apk(downloads, "bad.apk", "1");
        File later = EngineFixtures.apk(downloads, "later.apk", "2");
        File modified = EngineFixtures.apk(downloads, "modified.apk", "3");
        // Each extra entry name differs, so the three archives differ in content as well as path.
        StradaSvc services = EngineFixtures.services(context.getCacheDir(), EngineFixtures.md5(bad) + ",Bad,1");
        FileSystemWatcher watcher = new FileSystemWatcher(context);
        try {
            assertTrue(watcher.restart());
            // The device's file system events (Robolectric reports no CLOSE_WRITE)
            Field observers = FileSystemWatcher.class.getDeclaredField("observers");
            observers.setAccessible(true);
            // The observers field is static, hence the null target. The watcher's restart must
            // have registered at least one observer, or get(0) throws.
            FileObserver observer = ((List<FileObserver>) observers.get(null)).get(0);
            for (File f : new File[] { bad, later, modified }) {
                observer.onEvent(FileObserver.CLOSE_WRITE, f.getName());
            }
            // The modified file gets a MODIFY after its write, and the asserts expect it to stay
            // in place.
            observer.onEvent(FileObserver.MODIFY, modified.getName());
            assertNotNull(MalwareFoundFileList.getByFilePath(context, bad.getPath()));
            // Right after the events only the known file is recorded; later.apk has not been acted
            // on yet.
            assertNull(MalwareFoundFileList.getByFilePath(context, later.getPath()));
            // The definitions learn the other files before the pending processing runs
            Files.write(new File(context.getCacheDir(), "known.csv").toPath(), (EngineFixtures.md5(later) + ",Later,1\n"
                    + EngineFixtures.md5(modified) + ",Modified,1").getBytes());
            // Gives the pending processing time to run with the rewritten definitions before the
            // file checks.
            Thread.sleep(3000);
            assertFalse(later.exists());
            // later.apk has left Downloads and now sits under the app's files folder in
            // quarantine, under the same name.
            assertTrue(new File(context.getFilesDir(), "quarantine/later.apk").exists());
            assertTrue(modified.exists());
            assertTrue(bad.exists());
        } finally {
            // Both are stopped even when an assert fails, so the next test can start its own
            // watcher and services.
            watcher.stop();
            services.stop();
        }
    }
}
