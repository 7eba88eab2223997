package com.obdator.engine.secureweb;

import android.content.Context;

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
        return new UrlChecker().check(context, url, 0).result;
    }
}
