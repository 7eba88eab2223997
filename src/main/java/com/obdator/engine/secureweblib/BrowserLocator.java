/*
 * Builds launchers for specific installed browsers and opens URLs in them. Each find method checks
 * whether one browser package is present and returns a BrowserLauncher bound to that package and
 * activity, or null when it is absent. Chrome is probed by loading candidate launch classes
 * through a package context. The first class that loads is kept as the launch class, while the
 * component stays the Main activity. The launcher's openUrl normalizes the URL, then opens it with
 * a plain VIEW intent on certain Amazon devices or by targeting the browser's component, with a
 * class-name intent as fallback. removeFromHistory goes through HistoryCleaner.deleteUrlRows, so
 * it deletes only from URIs already registered with HistoryCleaner.addPendingUri.
 */
package com.obdator.engine.secureweblib;

import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Browser;
import android.text.TextUtils;

final class BrowserLocator {

    /**
     * "com.android.browser" is checked before the Google-branded package, and both get the same
     * activity class name. Returns null when neither package is installed.
     */
    public BrowserHandler findAospBrowser(Context context) {

        BrowserLauncher browser = null;
        if (isPackageInstalled(context, "com.android.browser")) {
            browser = new BrowserLauncher(context, "com.android.browser", "com.android.browser.BrowserActivity");
        } else if (isPackageInstalled(context, "com.google.android.browser")) {
            browser = new BrowserLauncher(context, "com.google.android.browser", "com.android.browser.BrowserActivity");
        }
        return browser;
    }

    public BrowserHandler findChromeBrowser(Context context) {
        BrowserLauncher browser = null;
        try {
            // CONTEXT_INCLUDE_CODE is what lets the class loader below load Chrome's own classes.
            // If the package is missing, NameNotFoundException is thrown and the method returns
            // null.
            Context remoteContext = context.createPackageContext("com.android.chrome", Context.CONTEXT_INCLUDE_CODE | Context.CONTEXT_IGNORE_SECURITY);
            String className = null;
            // Candidate launch classes are tried in order and the first that loads wins. If none
            // loads, className stays null and no launcher is built.
            try {
                remoteContext.getClassLoader().loadClass("com.google.android.apps.chrome.Main");
                className = "com.google.android.apps.chrome.Main";
            } catch (ClassNotFoundException e) {
                try {
                    remoteContext.getClassLoader().loadClass("com.google.android.apps.chrome.document.ChromeLauncherActivity");
                    className = "com.google.android.apps.chrome.document.ChromeLauncherActivity";
                } catch (ClassNotFoundException ex) {
                    try {
                        remoteContext.getClassLoader().loadClass("org.chromium.chrome.browser.document.ChromeLauncherActivity");
                        className = "org.chromium.chrome.browser.document.ChromeLauncherActivity";
                    } catch (ClassNotFoundException exx) {
                        // no known launch activity found - no launcher is returned
                    }
                }
            }

            if (className != null) {
                // The activity name is always the Main class; only the launch class varies with
                // what loaded. openInPackage needs that class to load, but it then sets the
                // component to the activity name.
                browser = new BrowserLauncher(context, "com.android.chrome", "com.google.android.apps.chrome.Main", className);
            }
        } catch (PackageManager.NameNotFoundException e) {
            // unable to locate Chrome...
        }

        return browser;
    }

    public BrowserHandler findHtcBrowser(Context context) {

        BrowserLauncher browser = null;
        if (isPackageInstalled(context, "com.htc.sense.browser")) {
            browser = new BrowserLauncher(context, "com.htc.sense.browser", "com.htc.sense.browser.BrowserActivity");
        }
        return browser;
    }

    public BrowserHandler findSamsungBrowser(Context context) {

        BrowserLauncher browser = null;
        if (isPackageInstalled(context, "com.sec.android.app.sbrowser")) {
            browser = new BrowserLauncher(context, "com.sec.android.app.sbrowser", "com.sec.android.app.sbrowser.SBrowserMainActivity");
        }

        return browser;
    }

    /**
     * Returns true only when getPackageInfo finds the package; NameNotFoundException leaves it
     * false.
     */
    private boolean isPackageInstalled(Context context, String packageName) {

        boolean installed = false;
        try {
            PackageManager manager = context.getPackageManager();
            PackageInfo packageInfo = manager.getPackageInfo(packageName, 0);
            if (packageInfo != null) {
                installed = true;
            }
        } catch (PackageManager.NameNotFoundException e) {
            // package not installed
        }
        return installed;
    }

    /**
     * Default browser launcher that launches by package and class names.
     */
    private static class BrowserLauncher implements BrowserHandler {
        /**
         * Holds the application context rather than the caller's. Activities started from it need
         * FLAG_ACTIVITY_NEW_TASK, which every launch path sets.
         */
        private Context context;
        private ContentResolver resolver;
        private String packageName;
        private String activityName;
        private String launchClassName;

        /**
         * Used for Chrome, where the class loaded as a presence check differs from the activity
         * that is started.
         */
        public BrowserLauncher(Context context, String packageName, String activityName, String launchClassName) {
            this(context, packageName, activityName);
            this.launchClassName = launchClassName;
        }

        public BrowserLauncher(Context context, String packageName, String activityName) {
            this.context = context.getApplicationContext();
            this.resolver = context.getContentResolver();
            this.packageName = packageName;
            this.activityName = activityName;
            // By default the launch class is the activity itself.
            this.launchClassName = activityName;
        }

        @Override
        public void removeFromHistory(String url) {
            // Deletes only through content URIs registered in HistoryCleaner's pending set; with
            // none registered, nothing is removed.
            HistoryCleaner.deleteUrlRows(resolver, url);
        }

        @Override
        public String getPackageName() {
            return packageName;
        }

        @Override
        public void openUrl(String url) {

            // A null or empty URL does nothing.
            if (!TextUtils.isEmpty(url)) {

                // patch special URL request first
                if (url.equals("about:blank")) {
                    // "about:blank" is replaced by the base URL with "blank.htm" appended.
                    url = UrlBlocker.getBaseUrl() + "blank.htm";
                } else {
                    if (!url.startsWith("http") && !url.startsWith("file:")) {
                        url = "http://" + url;
                    }
                }

                // Kindle Fire devices get a plain VIEW intent
                if (isKindleDevice()) {

                    // file URLs are replaced by a step back in the browser history
                    if (url.contains("file:")) {
                        // On these devices, any URL containing "file:" is swapped for a javascript
                        // URL that steps back one page in the browser history.
                        url = "javascript:if(window.history.length >= 1) { window.history.go(-1); }";
                    }
                    Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(i);
                } else {

                    // openInPackage returns false when the package or class cannot be found.
                    // openByClassName then retries with an explicit class name, without loading
                    // any remote class.
                    if (!openInPackage(url)) {
                        openByClassName(url);
                    }
                }
            }
        }

        private static boolean isKindleDevice() {
            // Matches manufacturer "Amazon" with model "Kindle Fire" or "KFTT", all
            // case-insensitive.
            return Build.MANUFACTURER.equalsIgnoreCase("Amazon") && (Build.MODEL.equalsIgnoreCase("Kindle Fire") || Build.MODEL.equalsIgnoreCase("KFTT"));
        }

        private boolean openInPackage(String url) {
            boolean returnValue;

            try {
                Context remoteContext = context.createPackageContext(packageName, Context.CONTEXT_INCLUDE_CODE | Context.CONTEXT_IGNORE_SECURITY);
                // This load must succeed or the method falls through to the catch blocks; its only
                // other use is the intent constructor, whose component is replaced two lines
                // below.
                Class requestedClass = remoteContext.getClassLoader().loadClass(this.launchClassName);
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url), remoteContext, requestedClass);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                // setComponent replaces the component built from requestedClass, so the activity
                // actually started is always activityName.
                intent.setComponent(new ComponentName(packageName, this.activityName));
                // Passes the browser's own package as the application id, so repeated opens carry
                // the same id.
                intent.putExtra(Browser.EXTRA_APPLICATION_ID, packageName);
                context.startActivity(intent);

                returnValue = true;
            } catch (PackageManager.NameNotFoundException e) {
                LogHelper.error("Error redirecting browser (name not found): " + e.getMessage());
                returnValue = false;
            } catch (ClassNotFoundException e) {
                LogHelper.error("Error redirecting browser (class not found): " + e.getMessage());
                returnValue = false;
            }
            return returnValue;
        }

        /**
         * Exceptions from startActivity are not caught here and reach the caller of openUrl.
         */
        private void openByClassName(String url) {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            intent.setClassName(packageName, activityName);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtra(Browser.EXTRA_APPLICATION_ID, packageName);
            context.startActivity(intent);
        }
    }
}
