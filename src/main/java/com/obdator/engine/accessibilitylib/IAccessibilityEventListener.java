/*
 * Callbacks that AccessibilityEventListeners forwards from the engine's accessibility service.
 */
package com.obdator.engine.accessibilitylib;

/**
 * Told of what the engine's accessibility service sees.
 */
public interface IAccessibilityEventListener {

    /**
     * Sent from onServiceConnected; the disconnected call comes from onUnbind.
     */
    void onAccessibilityServiceConnected();

    void onAccessibilityServiceDisconnected();

    /**
     * @param source      the URL shown by the browser
     * @param packageName the browser's package
     * @param text        the text of the event
     */
    void onAccessibilityBrowserEvent(String source, String packageName, String text);

    /**
     * oldPackageName is null on the first change after the service starts.
     */
    void onAccessibilityTopPackageChanged(String oldPackageName, String newPackageName);
}
