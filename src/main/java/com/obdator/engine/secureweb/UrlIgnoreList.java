package com.obdator.engine.secureweb;

import android.content.Context;

import com.obdator.engine.common.PreferenceStore;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * URLs the user allows: checked before any lookup, they are never blocked. Kept in the preferences, one URL a line.
 */
public final class UrlIgnoreList {

    private static final String PREF_KEY = "PREF_URL_IGNORE_LIST";

    private UrlIgnoreList() {
    }

    public static int indexOf(Context context, String url) {
        return read(context).indexOf(url);
    }

    public static synchronized void add(Context context, String url) {
        List<String> urls = read(context);
        if (!urls.contains(url)) {
            urls.add(url);
            PreferenceStore.setString(context, PREF_KEY, String.join("\n", urls));
        }
    }

    private static List<String> read(Context context) {
        String stored = PreferenceStore.getString(context, PREF_KEY);
        return stored.isEmpty() ? new ArrayList<String>() : new ArrayList<>(Arrays.asList(stored.split("\n")));
    }
}
