/*
 * Stores a URL list as one newline-joined preference string; each call reads and splits it afresh,
 * and add rewrites the whole string.
 */
package com.obdator.engine.secureweb;

import android.content.Context;

import com.obdator.engine.common.PreferenceStore;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A list of URLs kept in the preferences under a key, one URL a line.
 */
final class StoredUrlList {
    private StoredUrlList() {
    }

    static int indexOf(Context context, String prefKey, String url) {
        // Gives the position in stored order, or -1 when absent; matching is exact, case and
        // trailing characters included.
        return read(context, prefKey).indexOf(url);
    }

    static synchronized void add(Context context, String prefKey, String url) {
        List<String> urls = read(context, prefKey);
        // Duplicates are not stored; add locks the class, so two adds in this process can't drop
        // each other's URL.
        if (!urls.contains(url)) {
            urls.add(url);
            PreferenceStore.setString(context, prefKey, String.join("\n", urls));
        }
    }

    private static List<String> read(Context context, String prefKey) {
        String stored = PreferenceStore.getString(context, prefKey);
        // Splitting an empty string would give one empty entry, so an empty store becomes an empty
        // list.
        return stored.isEmpty() ? new ArrayList<String>() : new ArrayList<>(Arrays.asList(stored.split("\n")));
    }
}
