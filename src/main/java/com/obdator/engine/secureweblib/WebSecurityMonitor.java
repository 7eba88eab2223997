/*
 * Picks one browser-monitoring strategy by platform level and forwards start and stop to it: the
 * accessibility-event watcher on newer platforms, otherwise the content-provider monitor, which
 * needs the Handler for its observers. start returns this so creating and starting can be chained.
 */
package com.obdator.engine.secureweblib;

import android.content.Context;
import android.os.Build;
import android.os.Handler;

public final class WebSecurityMonitor {

    private boolean isModernPlatform(Context context) {
        //accessibility-based monitoring is used above API 22
        return Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1;
    }

    private SecurityMonitor monitor;

    public WebSecurityMonitor(Context context, Handler handler, WebSecurityListener callback) {
        if (isModernPlatform(context)) {
            monitor = new AccessibilityBrowserWatcher(context, callback);
        } else {
            monitor = new ContentBrowserMonitor(context, handler, callback);
        }
    }

    public WebSecurityMonitor start() {
        monitor.start();
        return this;
    }

    public void stop() {
        monitor.stop();
    }

    @Override
    protected void finalize() throws Throwable {
        try {
            stop();
        } catch (Throwable ignored) {
        }
        super.finalize();
    }

    public interface WebSecurityListener {

        String EMPTY_VALUE = null;

        String resolveUrl(Context context, String url);

        void onUrlChanged(String url);
    }

}
