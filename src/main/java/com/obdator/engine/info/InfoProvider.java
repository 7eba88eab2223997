/*
 * Maps each of the four device information URIs to a MatrixCursor built in memory: one row per
 * account for accounts, one row of string values for build, OS and telephony. The OS and telephony
 * column names match those that OsInfo and TelephonyInfo accept. A runtime failure, such as a
 * missing permission or service, is logged and gives null, like an unknown URI.
 */
package com.obdator.engine.info;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Build;
import android.telephony.TelephonyManager;

/**
 * Answers the device information URIs of {@link InfoProviderContract} with a cursor: one row per
 * account, one row for the build, the OS and the telephony details.
 */
final class InfoProvider {

    private final Context context;

    InfoProvider(Context context) {
        // Keeps the application context, so the object holds no activity.
        this.context = context.getApplicationContext();
    }

    /**
     * @return the rows of the URI, or null for an unknown URI or when the details can't be read
     */
    Cursor query(Uri uri, String[] projection) {
        try {
            if (InfoProviderContract.DeviceInfo.Accounts.CONTENT_URI.equals(uri)) {
                MatrixCursor c = new MatrixCursor(new String[] { "email", "name", "type" });
                for (Account a : AccountManager.get(context).getAccounts()) {
                    // The email column is filled only when the name contains "@". Example: name
                    // a@b gives email a@b; a name without "@" gives null.
                    c.addRow(new Object[] { a.name.contains("@") ? a.name : null, a.name, a.type });
                }
                return c;
            } else if (InfoProviderContract.DeviceInfo.Build.CONTENT_URI.equals(uri)) {
                return row(new String[] { "board", "bootloader", "brand", "device", "display", "hardware", "id", "manufacturer", "model", "product" },
                        Build.BOARD, Build.BOOTLOADER, Build.BRAND, Build.DEVICE, Build.DISPLAY, Build.HARDWARE, Build.ID, Build.MANUFACTURER, Build.MODEL, Build.PRODUCT);
            } else if (InfoProviderContract.DeviceInfo.Os.CONTENT_URI.equals(uri)) {
                return row(new String[] { "release", "sdk", "incremental", "fingerprint" },
                        Build.VERSION.RELEASE, String.valueOf(Build.VERSION.SDK_INT), Build.VERSION.INCREMENTAL, Build.FINGERPRINT);
            } else if (InfoProviderContract.DeviceInfo.Telephony.CONTENT_URI.equals(uri)) {
                TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                // The phone type integer is stored as a string, as the SDK level is above, so
                // every cell is text.
                return row(new String[] { "network_operator", "network_country", "sim_operator", "phone_type" },
                        tm.getNetworkOperatorName(), tm.getNetworkCountryIso(), tm.getSimOperatorName(), String.valueOf(tm.getPhoneType()));
            }
        } catch (RuntimeException e) {
            // The URI is logged so the failing section can be told apart.
            InfoLog.error("Could not read " + uri + ": " + e.getMessage());
        }
        return null;
    }

    /**
     * Builds a one-row cursor; values must come in the same order as the columns.
     */
    private static Cursor row(String[] columns, String... values) {
        MatrixCursor c = new MatrixCursor(columns);
        c.addRow(values);
        return c;
    }
}
