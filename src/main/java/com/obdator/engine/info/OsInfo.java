/*
 * A JSONObject that takes only the four OS columns, under their own names, so it can be serialised
 * directly once filled.
 */
package com.obdator.engine.info;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * OS columns stored under their own names. Unknown column names are ignored.
 */
final class OsInfo extends JSONObject implements InfoSink {
    @Override
    public void setColumn(String columnName, String columnData) {
        try {
            switch (columnName) {
                case "release":
                case "sdk":
                case "incremental":
                case "fingerprint":
                    // Storing a column again replaces the earlier value; a null value removes the
                    // key, as JSONObject.put does.
                    put(columnName, columnData);
                    break;
            }
        } catch (JSONException e) {
            InfoLog.error("JSONException occurred while storing device OS info. Column name: " + columnName + ", Exception: " + e.getMessage());
        }
    }
}
