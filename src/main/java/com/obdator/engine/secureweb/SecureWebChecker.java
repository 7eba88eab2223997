/*
 * Offers a blocking check that runs UrlChecker on a URL and returns only its result code. Its
 * browser variant records the URL, checks it on a new thread and, if the URL is blocked, posts the
 * opening of the block page to the given handler.
 */
package com.obdator.engine.secureweb;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;

import com.obdator.engine.secureweblib.UrlBlocker;

/**
 * Public entry of the URL checks.
 */
public final class SecureWebChecker {

    /** Result codes of {@link #check} */
    public static final int EMPTY = 0, DEFAULT = 5, ALLOWED = 8, BLOCKED = 9, FAILED = -1;

    private SecureWebChecker() {
    }

    /**
     * Check a URL: the ignore, block and temporary ignore lists first, then the URL reputation
     * service (answers are cached for an hour). Blocks the calling thread.
     * @return one of the result codes
     */
    public static int check(Context context, String url) {
        // Only the result field of UrlChecker's answer is returned.
        return new UrlChecker().check(context, url, 0).result;
    }

    /**
     * Check a URL seen in a browser off the caller's thread; when it is blocked, the browser is
     * sent to the block page on the handler's thread.
     */
    public static void checkUrl(final Context context, final Handler handler, String logUrl) {
        // Trimmed first, so the stored and checked URL have no surrounding spaces; a null logUrl
        // throws here, on the caller's thread.
        final String url = logUrl.trim();
        // Set before the check starts, so lastUrl names this URL even while its result is pending.
        LastUrlHolder.lastUrl = url;
        // A new thread per call, because check blocks until the lookups finish.
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (check(context, url) == BLOCKED) {
                    // The block page is opened on the handler's thread, not the checking thread.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(UrlBlocker.getBlockUrl(context)));
                            // NEW_TASK is needed to start an activity from a context that isn't an
                            // activity.
                            context.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                        }
                    });
                }
            }
        }).start();
    }
}
