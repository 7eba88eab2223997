/*
 * Drives the web security monitor with accessibility events that look like a browser showing a
 * URL. The monitor asks the listener to resolve each new URL. It then starts a blank block page
 * and the resolved address in the browser, and deletes the shown URL from the pending history
 * provider. Once stopped, it ignores events. A stub History provider records the selection
 * argument of every delete so the test can see which URLs were scrubbed.
 */
package com.obdator.engine.secureweblib;

import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.accessibility.AccessibilityEvent;

import com.obdator.engine.EngineFixtures;
import com.obdator.engine.accessibilitylib.EngineAccessibilityService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class WebSecurityMonitorTest {

    /** The browser's history: records what is deleted */
    public static class History extends ContentProvider {
        /**
         * Deletes can arrive off the test thread, which polls this list, hence a concurrent list.
         */
        static final List<String> deleted = new CopyOnWriteArrayList<>();

        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
        @Override public String getType(Uri u) { return null; }
        @Override public Uri insert(Uri u, ContentValues v) { return null; }
        @Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
        /**
         * Records only the first selection argument, a LIKE pattern such as "%bad.test/page%".
         */
        @Override public int delete(Uri u, String s, String[] a) { deleted.add(a[0]); return 1; }
    }

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void newProcess() throws Exception {
        EngineFixtures.newProcess();
    }

    /**
     * Builds a text-changed event from the browser package whose text is the URL, the form the
     * service passes on to the monitor.
     */
    private static AccessibilityEvent browserShows(String url) {
        AccessibilityEvent event = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_VIEW_TEXT_CHANGED);
        event.setPackageName("com.android.browser");
        event.getText().add(url);
        return event;
    }

    @Test
    public void resolvedUrlIsRedirectedBlockedUrlOnlyRemovedFromHistory() throws Exception {
        PackageInfo browser = new PackageInfo();
        browser.packageName = "com.android.browser";
        // The browser package is installed on the shadow package manager before the monitor
        // starts.
        shadowOf(app.getPackageManager()).installPackage(browser);
        Robolectric.setupContentProvider(History.class, "history.test");
        // Registers the stub provider's history URI so deletes are sent there.
        HistoryCleaner.addPendingUri(Uri.parse("content://history.test/history"));
        CountDownLatch changed = new CountDownLatch(1);
        List<String> resolved = new CopyOnWriteArrayList<>();
        WebSecurityMonitor monitor = new WebSecurityMonitor(app, new Handler(Looper.getMainLooper()), new WebSecurityMonitor.WebSecurityListener() {
            public String resolveUrl(Context context, String url) {
                resolved.add(url);
                return "http://safe.test/";
            }

            public void onUrlChanged(String url) {
                changed.countDown();
            }
        }).start();
        EngineAccessibilityService service = Robolectric.setupService(EngineAccessibilityService.class);

        service.onAccessibilityEvent(browserShows("bad.test/page"));
        // onUrlChanged fires after the redirect and history work, so the checks below wait on it.
        assertTrue(changed.await(10, TimeUnit.SECONDS));
        // Latest first: the new URL after the blank page
        assertEquals("http://safe.test/", shadowOf(app).getNextStartedActivity().getDataString());
        // The earlier activity is the block page: the base URL with an a query parameter.
        assertTrue(shadowOf(app).getNextStartedActivity().getDataString().startsWith(UrlBlocker.getBaseUrl() + "?a="));
        assertTrue(History.deleted.contains("%bad.test/page%"));

        // The block page's own URL is also scrubbed from history. The loop polls up to 50 times
        // 100 ms, five seconds in all.
        service.onAccessibilityEvent(browserShows(UrlBlocker.getBlockUrl(app)));
        for (int i = 0; i < 50 && !History.deleted.contains("%" + UrlBlocker.getBlockUrl(app) + "%"); i++) {
            Thread.sleep(100);
        }
        assertTrue(History.deleted.contains("%" + UrlBlocker.getBlockUrl(app) + "%"));
        monitor.stop();
        service.onAccessibilityEvent(browserShows("other.test"));
        Thread.sleep(500);
        // Only bad.test/page was ever resolved. The block page URL and the URL shown after stop
        // are not sent to the listener.
        assertEquals(1, resolved.size());
        // Both started activities were taken above, so null shows nothing was started after stop.
        assertNull(shadowOf(app).getNextStartedActivity());
    }
}
