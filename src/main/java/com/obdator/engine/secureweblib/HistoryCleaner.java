/*
 * Deletes browser history rows whose URL contains a given string. deleteUrlRows runs a LIKE delete
 * against every content URI in the shared pendingUris set, which callers fill through
 * addPendingUri. Both methods synchronize on that set. removeFromHistory builds a HistoryDeleter.
 * On API 14 and later it uses the same LIKE path. On older releases it scans
 * Browser.getAllVisitedUrls, collects case-insensitive matches and posts a task to the given
 * Handler, which deletes each URL with up to five attempts.
 */
package com.obdator.engine.secureweblib;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.provider.Browser;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;

public final class HistoryCleaner {

    /**
     * Shared across threads and guarded by synchronizing on the set itself. Adding the same URI
     * twice keeps one entry.
     */
    private final static HashSet<Uri> pendingUris = new HashSet<>();

    static void addPendingUri(Uri uri) {
        synchronized (pendingUris) {
            pendingUris.add(uri);
        }
    }

    static void deleteUrlRows(ContentResolver cr, String url) {
        if (!TextUtils.isEmpty(url)) {

            // Wrapping the URL in % makes LIKE a substring match: "site.test" becomes
            // "%site.test%". Any % or _ already in the URL also acts as a wildcard.
            String where = url;
            where = "%" + where + "%";

            String[] whereArgs = new String[1];
            whereArgs[0] = where;
            synchronized (pendingUris) {
                Iterator<Uri> iter = pendingUris.iterator();
                while (iter.hasNext()) {
                    try {
                        // A failure on one URI is swallowed, so the remaining URIs are still
                        // tried.
                        cr.delete(iter.next(), "url LIKE ?", whereArgs);
                    } catch (Exception e) {
                        // gobble
                    }
                }
            }
        }
    }

    public static void removeFromHistory(Context context, Handler timerHandler, String url) {
        HistoryDeleter deleter = new HistoryDeleter(context.getContentResolver(), timerHandler);
        deleter.removeMatching(url);
    }

    // deletes matching history entries one at a time, retrying on SQLite errors
    private static class HistoryDeleter {
        private ContentResolver resolver;
        private Handler handler;
        private ArrayList<String> matchingUrls;
        /**
         * Runs on the handler's thread. It reads matchingUrls, which removeMatching fills, and
         * clears the list when done.
         */
        private Runnable deleteTask = new Runnable() {
            @Override
            public void run() {

                for (int i = 0; i < matchingUrls.size(); i++) {

                    boolean success = false;
                    // Up to five attempts per URL. A SQLiteException is rethrown to the outer
                    // catch, which sleeps 10 ms and retries. Any other exception ends the attempts
                    // for that URL at once.
                    for (int j = 0; j < 5 && !success; j++) {
                        try {
                            String url = matchingUrls.get(i);
                            // With a null resolver or URL, no delete is tried and success stays
                            // false, so all five passes do nothing and the error is logged.
                            if (resolver != null && url != null) {

                                try {
                                    Browser.deleteFromHistory(resolver, url);
                                    success = true;
                                } catch (SQLiteException e) {
                                    throw e;
                                } catch (Exception noContentProvider) {
                                    success = false;
                                    break;
                                }
                            }
                        } catch (SQLiteException e) {
                            try {
                                Thread.sleep(10);
                            } catch (InterruptedException ie) {
                                // gobble
                            }
                        }
                    }

                    // Logged for any failed URL, including ones stopped by a non-SQLite exception.
                    if (!success) {
                        LogHelper.error("Could not delete URL from history due to SQLite exceptions");
                    }
                }
                matchingUrls.clear();
            }
        };

        public HistoryDeleter(ContentResolver resolver, Handler handler) {
            this.matchingUrls = new ArrayList<>();
            this.resolver = resolver;
            this.handler = handler;
        }

        public void removeMatching(String blockedSitePattern) {
            // On API 14 and later the handler is not used and deletion runs synchronously on the
            // calling thread.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                HistoryCleaner.deleteUrlRows(resolver, blockedSitePattern);
            } else {
                // The old path needs both a pattern and a handler. A null pattern with a handler
                // present does nothing and logs nothing.
                if (blockedSitePattern != null && handler != null) {
                    Cursor cursor = null;
                    try {
                        // On SQLiteException the cursor stays null, nothing is matched and no task
                        // is posted.
                        cursor = Browser.getAllVisitedUrls(resolver);
                    } catch (SQLiteException e) {
                        LogHelper.error("Unable to read browser history to delete blocked site from history", e);
                    }

                    if (cursor != null) {
                        if (cursor.moveToFirst()) {
                            while (!cursor.isAfterLast()) {
                                // Column 0 of each row is read as the URL.
                                String url = cursor.getString(0);

                                if (url != null) {
                                    // Case-insensitive substring match: "Site.Test/page" matches
                                    // the pattern "site.test".
                                    if (url.toLowerCase().contains(blockedSitePattern.toLowerCase())) {
                                        matchingUrls.add(url);
                                    }
                                }
                                cursor.moveToNext();
                            }
                        }
                        cursor.close();
                    }

                    if (matchingUrls.size() > 0) {
                        // Deletion is deferred to the handler's thread, and happens only when
                        // something matched.
                        handler.post(deleteTask);
                    }
                } else if (handler == null) {
                    LogHelper.error("Main thread handler missing!!!");
                }
            }
        }
    }
}
