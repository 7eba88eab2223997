/*
 * Static fan-out registry: listeners register here, and the service's package-private calls
 * forward each event to all of them in registration order. The copy-on-write list lets the service
 * iterate while other threads add or remove listeners, without locking.
 */
package com.obdator.engine.accessibilitylib;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The listeners that the accessibility service feeds.
 */
public final class AccessibilityEventListeners {

    private static final CopyOnWriteArrayList<IAccessibilityEventListener> listeners = new CopyOnWriteArrayList<>();

    private AccessibilityEventListeners() {
    }

    public static void addListener(IAccessibilityEventListener listener) {
        // addIfAbsent keeps a listener from being registered twice, so it gets each event once.
        listeners.addIfAbsent(listener);
    }

    public static void removeListener(IAccessibilityEventListener listener) {
        listeners.remove(listener);
    }

    static void serviceConnected(boolean connected) {
        for (IAccessibilityEventListener l : listeners) {
            // One method serves both connect and disconnect; the flag picks which callback each
            // listener gets.
            if (connected) {
                l.onAccessibilityServiceConnected();
            } else {
                l.onAccessibilityServiceDisconnected();
            }
        }
    }

    static void browserEvent(String url, String packageName, String text) {
        for (IAccessibilityEventListener l : listeners) {
            l.onAccessibilityBrowserEvent(url, packageName, text);
        }
    }

    static void topPackageChanged(String oldPackageName, String newPackageName) {
        for (IAccessibilityEventListener l : listeners) {
            l.onAccessibilityTopPackageChanged(oldPackageName, newPackageName);
        }
    }
}
