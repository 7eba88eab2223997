/*
 * Watches browser bookmark and history content providers and reacts to new visits. start looks up
 * each supported browser, queues its provider URIs with HistoryCleaner and registers a
 * HistoryObserver for each URI. When a provider reports a change, the observer works out once
 * which date column to filter on, queries the last day's rows newest first, and starts a
 * RedirectTask for the newest visit it has not yet reported. stop unregisters every observer, and
 * start calls stop first so restarting does not register twice.
 */
package com.obdator.engine.secureweblib;

import android.content.ContentResolver;
import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.net.Uri;
import android.os.Handler;
import android.provider.Browser;
import android.text.format.DateUtils;

import java.util.Date;

public class ContentBrowserMonitor implements SecurityMonitor {

    private Context context;
    private ContentResolver resolver;
    private Handler handler;
    private WebSecurityMonitor.WebSecurityListener callback;

    //observers
    private ContentObserver stockBookmarkObserver;
    /**
     * Each observer field is null while not registered, which stop uses to skip it.
     */
    private ContentObserver htcBookmarkObserver, htcHistoryObserver;
    private ContentObserver samsungBookmarkObserver, samsungHistoryObserver;
    private ContentObserver chromeBookmarkObserver, chromeHistoryObserver;

    //chrome content providers
    private static final Uri CHROME_BOOKMARKS_URI;
    private static final Uri CHROME_HISTORY_URI;

    //samsung content providers
    private static final Uri SAMSUNG_BOOKMARKS_URI;
    private static final Uri SAMSUNG_HISTORY_URI;

    //htc content providers
    private static final Uri HTC_BOOKMARKS_URI;
    private static final Uri HTC_HISTORY_URI;

    static {
        // Fixed provider URIs for the other browsers; the stock browser uses Browser.BOOKMARKS_URI
        // instead.
        CHROME_BOOKMARKS_URI = Uri.parse("content://com.android.chrome.browser/bookmarks");
        CHROME_HISTORY_URI = Uri.parse("content://com.android.chrome.browser/history");

        SAMSUNG_BOOKMARKS_URI = Uri.parse("content://com.sec.android.app.sbrowser.browser/bookmarks");
        SAMSUNG_HISTORY_URI = Uri.parse("content://com.sec.android.app.sbrowser.browser/history");

        HTC_BOOKMARKS_URI = Uri.parse("content://com.htc.sense.browser/bookmarks");
        HTC_HISTORY_URI = Uri.parse("content://com.htc.sense.browser/history");
    }

    public ContentBrowserMonitor(Context context, Handler handler, WebSecurityMonitor.WebSecurityListener callback) {
        this.context = context;
        this.handler = handler;
        this.callback = callback;
        // Kept so stop unregisters with the same resolver that registered.
        this.resolver = context.getContentResolver();

        stockBookmarkObserver = null;
        htcBookmarkObserver = null;
        htcHistoryObserver = null;
        samsungBookmarkObserver = null;
        samsungHistoryObserver = null;
        chromeBookmarkObserver = null;
        chromeHistoryObserver = null;
    }

    @Override
    public void start() {
        stop();

        BrowserLocator locator = new BrowserLocator();

        BrowserHandler stockBrowser = locator.findAospBrowser(context);
        if (stockBrowser != null) {
            // The stock browser is watched only through its bookmarks URI; each other browser gets
            // both a bookmarks and a history observer.
            HistoryCleaner.addPendingUri(Browser.BOOKMARKS_URI);
            stockBookmarkObserver = registerObserver(Browser.BOOKMARKS_URI, stockBrowser);

            LogHelper.debug("Observing stock browser...");
        }

        BrowserHandler htcBrowser = locator.findHtcBrowser(context);
        if (htcBrowser != null) {
            HistoryCleaner.addPendingUri(HTC_BOOKMARKS_URI);
            HistoryCleaner.addPendingUri(HTC_HISTORY_URI);
            htcBookmarkObserver = registerObserver(HTC_BOOKMARKS_URI, htcBrowser);

            htcHistoryObserver = registerObserver(HTC_HISTORY_URI, htcBrowser);

            LogHelper.debug("Observing htc stock browser...");
        }

        BrowserHandler samsungBrowser = locator.findSamsungBrowser(context);
        if (samsungBrowser != null) {
            HistoryCleaner.addPendingUri(SAMSUNG_BOOKMARKS_URI);
            HistoryCleaner.addPendingUri(SAMSUNG_HISTORY_URI);
            samsungBookmarkObserver = registerObserver(SAMSUNG_BOOKMARKS_URI, samsungBrowser);

            samsungHistoryObserver = registerObserver(SAMSUNG_HISTORY_URI, samsungBrowser);

            LogHelper.debug("Observing samsung stock browser...");
        }

        BrowserHandler chromeBrowser = locator.findChromeBrowser(context);
        if (chromeBrowser != null) {
            HistoryCleaner.addPendingUri(CHROME_BOOKMARKS_URI);
            HistoryCleaner.addPendingUri(CHROME_HISTORY_URI);
            chromeBookmarkObserver = registerObserver(CHROME_BOOKMARKS_URI, chromeBrowser);

            chromeHistoryObserver = registerObserver(CHROME_HISTORY_URI, chromeBrowser);

            LogHelper.debug("Observing chrome browser...");
        }
    }

    @Override
    public void stop() {
        if (stockBookmarkObserver != null) {
            resolver.unregisterContentObserver(stockBookmarkObserver);
            stockBookmarkObserver = null;
        }

        if (samsungBookmarkObserver != null) {
            resolver.unregisterContentObserver(samsungBookmarkObserver);
            samsungBookmarkObserver = null;
        }

        if (htcBookmarkObserver != null) {
            resolver.unregisterContentObserver(htcBookmarkObserver);
            htcBookmarkObserver = null;
        }

        if (htcHistoryObserver != null) {
            resolver.unregisterContentObserver(htcHistoryObserver);
            htcHistoryObserver = null;
        }

        if (samsungHistoryObserver != null) {
            resolver.unregisterContentObserver(samsungHistoryObserver);
            samsungHistoryObserver = null;
        }

        if (chromeBookmarkObserver != null) {
            resolver.unregisterContentObserver(chromeBookmarkObserver);
            chromeBookmarkObserver = null;
        }

        if (chromeHistoryObserver != null) {
            resolver.unregisterContentObserver(chromeHistoryObserver);
            chromeHistoryObserver = null;
        }
    }

    /**
     * Registers with notifyForDescendants true, so a change to any row under the URI also triggers
     * the observer; the returned observer must be kept so stop can unregister it.
     */
    private ContentObserver registerObserver(Uri historyUri, BrowserHandler browserInfo) {
        HistoryObserver observer = new HistoryObserver(context, handler, historyUri, browserInfo, callback);
        resolver.registerContentObserver(historyUri, true, observer);
        return observer;
    }

    /**
     * Holds per-URI state: the query is built on the first change and reused, and lastSeen and
     * lastVisitId remember the newest visit already reported, so repeated notifications for the
     * same row do not start repeated tasks.
     */
    private static class HistoryObserver extends ContentObserver {

        private String[] projection;
        private String selection;
        private String dateColumn;
        /**
         * Column list and URI from the probe query, appended to the message of an SQLiteException
         * from the visit query.
         */
        private String lastError = null;
        private Date lastSeen = null;
        private String lastVisitId = null;

        private boolean initialized = false;

        private Context context;
        private BrowserHandler browser;
        private Uri uri;
        private WebSecurityMonitor.WebSecurityListener callback;

        public HistoryObserver(Context context, Handler handler, Uri uri, BrowserHandler browserInfo, WebSecurityMonitor.WebSecurityListener callback) {
            super(handler);
            this.context = context;
            this.uri = uri;
            this.browser = browserInfo;
            this.callback = callback;
        }

        @Override
        public boolean deliverSelfNotifications() {
            // Changes made through this observer itself are not delivered to it.
            return false;
        }

        @Override
        public void onChange(boolean selfChange) {
            super.onChange(selfChange);
            // Does real work only on the first change; later calls return at once.
            initQuery();
            queryNewVisits();
        }

        /**
         * Probes the provider once with an all-columns query to see whether it has "date" and
         * "visits" columns. With "date" the filter uses it and, if "visits" also exists, requires
         * visits > 0; without "date" it falls back to "created". Example: columns _id, url, date
         * and visits give (visits > 0) AND (date<?) AND (date>?).
         */
        private void initQuery() {
            if (!initialized) {
                // Set before probing, so a failed probe is not retried and the fallback query
                // stays in use.
                initialized = true;

                //detect the right query
                boolean dateFound = false;
                boolean visitsFound = false;
                try {
                    Cursor c = context.getContentResolver().query(uri, null, null, null, null);
                    if (c != null) {
                        StringBuilder fields = new StringBuilder(" (Fields");
                        fields.append("=");
                        for (int idx = 0; idx < c.getColumnCount(); idx++) {
                            String columnName = c.getColumnName(idx);
                            if ("date".equalsIgnoreCase(columnName)) {
                                dateFound = true;
                            }
                            if ("visits".equalsIgnoreCase(columnName)) {
                                visitsFound = true;
                            }
                            fields.append(columnName).append(",");
                        }
                        fields.append("Uri=").append(uri.toString());
                        fields.append(")");
                        lastError = fields.toString();
                        c.close();
                    }
                } catch (Exception ex) {
                }

                // Also reached when the probe threw or returned no cursor, in which case the
                // "created" fallback is used with no visits filter.
                dateColumn = "created";
                StringBuilder select = new StringBuilder();

                if (dateFound) {
                    dateColumn = "date";
                    if (visitsFound) {
                        select.append("(").append("visits").append(" > 0)");
                        select.append(" AND ");
                    }
                }

                // Only id, url and the chosen date column are fetched.
                projection = new String[]{"_id", "url", dateColumn};
                select.append("(").append(dateColumn).append("<?)");
                select.append(" AND ");
                select.append("(").append(dateColumn).append(">?)");

                selection = select.toString();
            }
        }

        /**
         * Selects rows whose date lies strictly between now minus one day and now, newest first,
         * and looks only at the first row. That visit is reported only if it is later than
         * lastSeen and its url-plus-time id differs from the last one reported.
         */
        private void queryNewVisits() {

            long now = System.currentTimeMillis();

            // Order matches the selection: the first ? is the upper bound, now, and the second the
            // lower bound, now minus 86400000 ms.
            String[] range = {Long.toString(now), Long.toString(now - DateUtils.DAY_IN_MILLIS)};

            Cursor cursor = null;
            try {
                cursor = context.getContentResolver().query(
                        uri, projection, selection, range, dateColumn + " DESC");
            } catch (SQLiteException sqe) {
                // The exception is rethrown with the probe's column list added, so it propagates
                // out of onChange.
                if (lastError != null) {
                    throw new SQLiteException(sqe.getMessage() + lastError);
                } else
                    throw sqe;
            }

            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    int colIndex = cursor.getColumnIndex(dateColumn);
                    // The date column is read as epoch milliseconds.
                    Date lastVisit = new Date(cursor.getLong(colIndex));
                    // lastSeen only moves forward, so a newest row that is not later than it is
                    // ignored.
                    if (lastSeen == null || lastVisit.after(lastSeen)) {

                        int urlColIndex = cursor.getColumnIndex("url");
                        String url = cursor.getString(urlColIndex);

                        lastSeen = lastVisit;
                        String id = url + lastVisit.getTime();
                        if (!id.equals(lastVisitId)) {
                            lastVisitId = id;
                            // The task runs on its own thread so the observer's handler is not
                            // held up.
                            new Thread(new RedirectTask(url, context, browser, callback)).start();
                        }
                    }
                }
                // Closed whether or not a row was found.
                cursor.close();
            }
        }

    }

}
