/*
 * Wrapper that fixes StoredUrlList's preference key for the ignore list; indexOf gives -1 for a
 * URL not on it.
 */
package com.obdator.engine.secureweb;

import android.content.Context;

/**
 * URLs the user allows: checked before any lookup, they are never blocked. Kept in the preferences, one URL a line.
 */
public final class UrlIgnoreList {

    /**
     * Must differ from the block list's key, or the two lists would share one stored string.
     */
    private static final String PREF_KEY = "PREF_URL_IGNORE_LIST";

    private UrlIgnoreList() {
    }

    public static int indexOf(Context context, String url) {
        return StoredUrlList.indexOf(context, PREF_KEY, url);
    }

    public static void add(Context context, String url) {
        StoredUrlList.add(context, PREF_KEY, url);
    }
}
