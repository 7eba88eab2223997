/*
 * Watches browsers through accessibility events. start looks up each supported browser and, for
 * each one found, creates a listener that registers itself with the shared accessibility event
 * dispatcher. A browser event from that browser's package stores the source as the last URL and
 * runs a RedirectTask on a new thread. start calls stop first, so a second start does not leave
 * duplicate listeners, and stop unregisters and clears them all.
 */
package com.obdator.engine.secureweblib;

import android.content.Context;

import com.obdator.engine.accessibilitylib.AccessibilityEventListeners;
import com.obdator.engine.accessibilitylib.IAccessibilityEventListener;
import com.obdator.engine.secureweb.LastUrlHolder;

public class AccessibilityBrowserWatcher implements SecurityMonitor {

    private Context context;
    private WebSecurityMonitor.WebSecurityListener callback;

    /**
     * Each stays null when its browser is not found, and stop relies on null to skip it.
     */
    private BrowserListener stockBrowserWatcher = null;
    private BrowserListener htcBrowserWatcher = null;
    private BrowserListener samsungBrowserWatcher = null;
    private BrowserListener chromeBrowserWatcher = null;

    public AccessibilityBrowserWatcher(Context context, WebSecurityMonitor.WebSecurityListener callback) {
        this.context = context;
        this.callback = callback;
    }

    @Override
    public void start() {
        stop();

        BrowserLocator locator = new BrowserLocator();

        // A null result means no watcher is created for that browser.
        BrowserHandler stockBrowser = locator.findAospBrowser(context);
        if (stockBrowser != null) {
            LogHelper.debug("Observing stock browser...");
            stockBrowserWatcher = new BrowserListener(context, stockBrowser, callback);
        }

        BrowserHandler htcBrowser = locator.findHtcBrowser(context);
        if (htcBrowser != null) {
            LogHelper.debug("Observing htc stock browser...");
            htcBrowserWatcher = new BrowserListener(context, htcBrowser, callback);
        }

        BrowserHandler samsungBrowser = locator.findSamsungBrowser(context);
        if (samsungBrowser != null) {
            LogHelper.debug("Observing samsung stock browser...");

            samsungBrowserWatcher = new BrowserListener(context, samsungBrowser, callback);
        }

        BrowserHandler chromeBrowser = locator.findChromeBrowser(context);
        if (chromeBrowser != null) {
            LogHelper.debug("Observing chrome browser...");

            chromeBrowserWatcher = new BrowserListener(context, chromeBrowser, callback);
        }
    }

    @Override
    public void stop() {
        if (stockBrowserWatcher != null) {
            stockBrowserWatcher.stop();
            stockBrowserWatcher = null;
        }

        if (htcBrowserWatcher != null) {
            htcBrowserWatcher.stop();
            htcBrowserWatcher = null;
        }

        if (samsungBrowserWatcher != null) {
            samsungBrowserWatcher.stop();
            samsungBrowserWatcher = null;
        }

        if (chromeBrowserWatcher != null) {
            chromeBrowserWatcher.stop();
            chromeBrowserWatcher = null;
        }
    }

    /**
     * Receives every accessibility event but reacts only to browser events from its own package.
     * It registers itself in the constructor, so creating one starts listening, and stop must be
     * called to unregister it.
     */
    private static class BrowserListener implements IAccessibilityEventListener {

        private Context context;
        private BrowserHandler browserInfo;
        private WebSecurityMonitor.WebSecurityListener callback;

        public BrowserListener(Context context, BrowserHandler browserInfo, WebSecurityMonitor.WebSecurityListener callback) {
            this.context = context;
            this.browserInfo = browserInfo;
            this.callback = callback;

            AccessibilityEventListeners.addListener(this);
        }

        public void stop() {
            AccessibilityEventListeners.removeListener(this);
        }

        @Override
        public void onAccessibilityServiceConnected() {

        }

        @Override
        public void onAccessibilityServiceDisconnected() {

        }

        @Override
        public void onAccessibilityBrowserEvent(String source, final String evBrowserPackageName, final String text) {
            // Events from other packages are ignored; each active watcher tests the same event
            // against its own package.
            if (evBrowserPackageName.equals(browserInfo.getPackageName())) {
                // A shared static field overwritten by every matching event, set before the task
                // starts.
                LastUrlHolder.lastUrl = source;
                // A new thread per event lets the accessibility callback return without waiting
                // for the task.
                new Thread(new RedirectTask(source, context, browserInfo, callback)).start();
            }
        }

        @Override
        public void onAccessibilityTopPackageChanged(String oldPackageName, String newPackageName) {
        }
    }
}
