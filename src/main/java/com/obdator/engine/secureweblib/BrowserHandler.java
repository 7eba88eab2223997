/*
 * Per-browser actions keyed by package name: opening a URL and dropping one from history.
 */
package com.obdator.engine.secureweblib;

/**
 * One browser: its package, opening a URL in it and removing a URL from its history.
 */
interface BrowserHandler {
    String getPackageName();

    void openUrl(String url);

    void removeFromHistory(String url);
}
