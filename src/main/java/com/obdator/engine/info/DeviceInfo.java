/*
 * Builds a JSON snapshot of the device on construction by reading four content URIs through
 * InfoProvider into account, build, OS and telephony sinks. readProvider passes every column of
 * every row to a sink as text, and toString nests the four sinks under fixed keys before
 * serializing the whole object.
 */
package com.obdator.engine.info;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import org.json.JSONException;
import org.json.JSONObject;

public final class DeviceInfo extends JSONObject {
    private AccountInfo accountInfo;
    private BuildInfo buildInfo;
    private OsInfo osInfo;
    private TelephonyInfo telephonyInfo;

    public DeviceInfo(Context cxt) {
        accountInfo = new AccountInfo();
        buildInfo = new BuildInfo();
        osInfo = new OsInfo();
        telephonyInfo = new TelephonyInfo();
        collectAll(cxt);
    }

    private void collectAll(Context cxt) {
        readProvider(cxt, InfoProviderContract.DeviceInfo.Accounts.CONTENT_URI, accountInfo);
        readProvider(cxt, InfoProviderContract.DeviceInfo.Build.CONTENT_URI, buildInfo);
        readProvider(cxt, InfoProviderContract.DeviceInfo.Os.CONTENT_URI, osInfo);
        readProvider(cxt, InfoProviderContract.DeviceInfo.Telephony.CONTENT_URI, telephonyInfo);
    }

    private void readProvider(Context cxt, Uri uri, InfoSink sink) {
        InfoProvider provider = new InfoProvider(cxt);
        Cursor cursor = provider.query(uri, null);

        // A null cursor leaves the sink empty instead of failing the constructor.
        if (cursor != null) {
            // All rows are fed in order into the same sink, so for a column repeated across rows
            // the last row's value remains.
            while (cursor.moveToNext()) {
                for (int i = 0; i < cursor.getColumnCount(); i++) {
                    String columnName = cursor.getColumnName(i);
                    String columnData = cursor.getString(i);
                    sink.setColumn(columnName, columnData);
                }
            }

            cursor.close();
        }
    }

    /**
     * The four puts run on every call and replace the same keys, so repeated calls give the same
     * structure, with each nested object showing its current contents.
     */
    @Override
    public String toString() {
        try {
            put("account_info", accountInfo);
        } catch (JSONException e) {
            InfoLog.error("Failed to add account info to DeviceInfoJsonObject. Message: " + e.getMessage());
        }

        try {
            put("build_info", buildInfo);
        } catch (JSONException e) {
            InfoLog.error("Failed to add build info to DeviceInfoJsonObject. Message: " + e.getMessage());
        }

        try {
            put("os_info", osInfo);
        } catch (JSONException e) {
            InfoLog.error("Failed to add OS info to DeviceInfoJsonObject. Message: " + e.getMessage());
        }

        try {
            put("telephony_info", telephonyInfo);
        } catch (JSONException e) {
            InfoLog.error("Failed to add telephony info to DeviceInfoJsonObject. Message: " + e.getMessage());
        }

        return super.toString();
    }
}
