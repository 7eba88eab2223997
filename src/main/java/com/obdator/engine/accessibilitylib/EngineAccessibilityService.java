/*
 * Turns accessibility events into AccessibilityEventListeners calls: connect and unbind become
 * connected and disconnected, a window change to a new package becomes a top-package change, and
 * event text that is one dotted word is passed on as a browser URL.
 */
package com.obdator.engine.accessibilitylib;

import android.accessibilityservice.AccessibilityService;
import android.content.Intent;
import android.text.TextUtils;
import android.view.accessibility.AccessibilityEvent;

/**
 * The engine's accessibility service: tells the listeners which package is on top and which URL a
 * window shows (a text event holding one word with a dot, such as a browser's address bar).
 */
public class EngineAccessibilityService extends AccessibilityService {

    /**
     * Null until the first window change, so that first change reports null as the old package.
     */
    private String topPackage = null;

    @Override
    protected void onServiceConnected() {
        AccessibilityEventListeners.serviceConnected(true);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        AccessibilityEventListeners.serviceConnected(false);
        return super.onUnbind(intent);
    }

    @Override
    public void onAccessibilityEvent(AccessibilityEvent event) {
        if (event.getPackageName() == null) {
            return;
        }
        String packageName = event.getPackageName().toString();
        // Only fires when the package differs, so repeated window changes within one app send
        // nothing.
        if (event.getEventType() == AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED && !packageName.equals(topPackage)) {
            AccessibilityEventListeners.topPackageChanged(topPackage, packageName);
            topPackage = packageName;
        }
        String text = TextUtils.join(" ", event.getText()).trim();
        // Example: "abc.de" passes; "Hello world." fails on its space. The same string goes out as
        // both URL and text.
        if (text.contains(".") && !text.contains(" ")) {
            AccessibilityEventListeners.browserEvent(text, packageName, text);
        }
    }

    @Override
    public void onInterrupt() {
    }
}
