/*
 * Runnable that handles one URL visit through the BrowserHandler it is given. If UrlBlocker
 * reports the URL as blocked, it only deletes the matching history entries. Otherwise it asks the
 * listener for a replacement URL, steers the browser through a blank page to it, clears history
 * and notifies the listener.
 */
package com.obdator.engine.secureweblib;

import android.content.Context;

public final class RedirectTask implements Runnable {
    private WebSecurityMonitor.WebSecurityListener resolver;
    private Context context;
    private String url;
    /**
     * Scheme and query are removed, so deletion also matches entries stored with another scheme or
     * other parameters.
     */
    private String normalizedUrl;
    private BrowserHandler handler;

    public RedirectTask(String url, Context context, BrowserHandler handler, final WebSecurityMonitor.WebSecurityListener resolver) {
        this.url = url;
        this.normalizedUrl = UrlBlocker.stripSchemeAndQuery(url);
        this.context = context;
        this.handler = handler;
        this.resolver = resolver;
    }


    @Override
    public void run() {
        if (UrlBlocker.isBlocked(context, url)) {

            // remove URL from history
            clearHistory();
        } else {
            // If the listener returns null, redirect returns at once and nothing is opened or
            // cleared.
            String newUrl = resolve(context, url);
            redirect(newUrl);
        }
    }

    private String resolve(Context context, String url) {
        // With no listener, the constant EMPTY_VALUE is used as the new URL.
        return resolver == null ? WebSecurityMonitor.WebSecurityListener.EMPTY_VALUE : resolver.resolveUrl(context, url);
    }

    /**
     * Remove the URL from the browser history.
     */
    private void clearHistory() {
        // The stripped form is removed as well as the full URL, because as a substring it matches
        // more stored entries.
        handler.removeFromHistory(normalizedUrl);
        handler.removeFromHistory(url);
    }

    private void pause() {
        try {
            // Blocks the thread running this task for 2 seconds between the blank page and the new
            // URL.
            Thread.sleep(2000);
        } catch (InterruptedException e) {
            // do nothing
        }
    }

    /**
     * Redirect the browser to the resolved URL.
     *
     * @param newUrl evaluated URL; nothing is done when it is <code>null</code>.
     */
    private void redirect(String newUrl) {
        // cancel if newUrl is null
        if (newUrl == null) {
            return;
        }

        // append the current time as a query parameter
        String blankSite = String.format("%s?a=%d", UrlBlocker.getBaseUrl(), System.currentTimeMillis());

        // don't process the blank URL, so tag it as recent
        UrlBlocker.rememberBlocked(blankSite);
        handler.openUrl(blankSite);

        // "use_default" shows only the blank page, with no second navigation.
        if (!newUrl.equals("use_default")) {
            pause();

            // don't process again
            UrlBlocker.rememberBlocked(newUrl);
            handler.openUrl(newUrl);
        }

        // forcibly remove from history
        clearHistory();

        // Called only on the redirect path, after history has been cleared, and with the original
        // URL.
        resolver.onUrlChanged(url);
    }
}
