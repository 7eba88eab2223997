/*
 * A JSONObject that takes only the four telephony columns, under their own names, so it serialises
 * directly once filled.
 */
package com.obdator.engine.info;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Telephony columns stored under their own names. Unknown column names are ignored.
 */
final class TelephonyInfo extends JSONObject implements InfoSink {
    @Override
    public void setColumn(String columnName, String columnData) {
        try {
            switch (columnName) {
                case "network_operator":
                case "network_country":
                case "sim_operator":
                case "phone_type":
                    // Storing a column again replaces the earlier value; a null value removes the
                    // key, as JSONObject.put does.
                    put(columnName, columnData);
                    break;
            }
        } catch (JSONException e) {
            InfoLog.error("JSONException occurred while storing device telephony info. Column name: " + columnName + ", Exception: " + e.getMessage());
        }
    }
}
