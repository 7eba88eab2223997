/*
 * Wrapper that fixes StoredUrlList's preference key for the block list; indexOf gives -1 for a URL
 * not on it.
 */
package com.obdator.engine.secureweb;

import android.content.Context;

/**
 * URLs the user blocks: checked before any lookup, after the ignore list. Kept in the preferences, one URL a line.
 */
public final class UrlBlockList {

    /**
     * Must differ from the ignore list's key, or the two lists would share one stored string.
     */
    private static final String PREF_KEY = "PREF_URL_BLOCK_LIST";

    private UrlBlockList() {
    }

    public static int indexOf(Context context, String url) {
        return StoredUrlList.indexOf(context, PREF_KEY, url);
    }

    public static void add(Context context, String url) {
        StoredUrlList.add(context, PREF_KEY, url);
    }
}
