/*
 * Decides whether a URL is blocked, using a pattern stored in default shared preferences and a
 * short in-memory list of URLs already handled. isBlocked checks the recent list first, then
 * whether the URL contains the stored pattern. rememberBlocked keeps at most five entries and
 * evicts the oldest. The class also supplies the base URL used for blank pages and a helper that
 * strips scheme and query.
 */
package com.obdator.engine.secureweblib;

import android.content.Context;
import android.preference.PreferenceManager;

import java.util.concurrent.ConcurrentLinkedQueue;

public class UrlBlocker {

    // preference control constants
    private static final String PREF_SECURE_BROWSING_BLOCK_URL = "PREF_SECURE_BROWSING_BLOCK_URL";
    /**
     * Process-wide and shared by all callers, ordered oldest first, and read without locking.
     */
    private static final ConcurrentLinkedQueue<String> recentBlocked = new ConcurrentLinkedQueue<>();
    private static final int MAX_BLOCKED_HISTORY = 5;
    private static final String DEFAULT_BLOCK_URL = "http://www.company-home.example/blank.htm";
    private static final String DEFAULT_BROWSING_BASE_URL = "http://www.browsing-guard.example/protect/";

    private static boolean isRecentlyBlocked(String url) {
        return recentBlocked.contains(url);
    }

    /**
     * Adds the specified URL to the queue of recently blocked URLs.
     */
    static void rememberBlocked(String url) {
        if (!isRecentlyBlocked(url)) {
            // With five entries stored, the oldest is dropped before the new one is added; adding
            // a sixth URL evicts the first.
            if (recentBlocked.size() >= MAX_BLOCKED_HISTORY) {
                recentBlocked.poll();
            }
            recentBlocked.add(url);
        }
    }

    /**
     * Returns true if the URL contains the specified pattern
     *
     * @param url     - the URL to check
     * @param pattern - the URL to check against
     * @return true if URL contains the pattern - false otherwise
     */
    private static boolean containsPattern(String url, String pattern) {

        // A null or empty pattern never matches. Otherwise this is a case-sensitive substring
        // test.
        boolean contains = url != null && pattern != null &&
            pattern.length() > 0 &&
            url.contains(pattern);

        return contains;
    }

    /**
     * Returns true if URL should be blocked
     *
     * @param url - the URL to check
     * @return true if the URL should be blocked, false otherwise
     */
    static boolean isBlocked(Context context, String url) {

        // check the recent list first
        if (isRecentlyBlocked(url)) {
            return true;
        }

        // grab the blocked URL from preferences
        String blockedSitePattern = readBlockUrl(context);

        return containsPattern(url, blockedSitePattern);
    }

    /**
     * Retrieve the URL to block
     *
     * @param context the current context
     * @return the url to block, the default block URL if not present
     */
    public static String getBlockUrl(Context context) {
        return readBlockUrl(context);
    }

    /**
     * store the URL to block
     *
     * @param context  the current Activity
     * @param blockUrl the URL to block
     */
    public static void setBlockUrl(Context context, String blockUrl) {
        writeBlockUrl(context, blockUrl);
    }

    /**
     * Strip off the scheme and query parameters of a URL string
     *
     * @param url the URL string to strip
     * @return stripped URL
     */
    public static String stripSchemeAndQuery(String url) {
        int indexOf;
        if (url != null) {
            if (url.startsWith("http")) {
                indexOf = url.indexOf("://");
                if (indexOf > 0) {
                    int start = indexOf + "://".length();
                    url = url.substring(start);
                }
            }

            indexOf = url.indexOf('?');
            if (indexOf >= 0) {
                url = url.substring(0, indexOf);
            }
        } else {
            // A null input yields an empty string.
            url = "";
        }

        return url;
    }

    /**
     * Read the URL to block
     *
     * @return URL to block
     */
    private static String readBlockUrl(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getString(PREF_SECURE_BROWSING_BLOCK_URL, DEFAULT_BLOCK_URL);
    }

    /**
     * Store the URL to block
     *
     * @param blockUrl the URL to store
     */
    private static void writeBlockUrl(Context context, String blockUrl) {
        // commit writes synchronously; its success flag is not checked.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString(PREF_SECURE_BROWSING_BLOCK_URL, blockUrl).commit();
    }

    /**
     * RedirectTask appends a timestamp query to this URL, and BrowserLauncher appends "blank.htm".
     */
    static String getBaseUrl() {
        return DEFAULT_BROWSING_BASE_URL;
    }
}
