/*
 * Collects device account columns into a JSON object: setColumn stores email, name and type under
 * keys of the same name and ignores any other column.
 */
package com.obdator.engine.info;

import org.json.JSONException;
import org.json.JSONObject;

final class AccountInfo extends JSONObject implements InfoSink {
    @Override
    public void setColumn(String columnName, String columnData) {
        try {
            // A null columnName throws NullPointerException from the string switch, which the
            // JSONException catch doesn't handle; a null columnData removes the key instead of
            // storing it.
            switch (columnName) {
                case "email": putEmail(columnData);      break;
                case "name":  putName(columnData);       break;
                case "type":  putType(columnData);      break;
            }
        } catch (JSONException e) {
            InfoLog.error(String.format("JSONException occurred while storing device account info. Column name: %s, Column data: %s, Exception: %s",
                    columnName, columnData, e.getMessage()));
        }
    }

    private void putEmail(String name) throws JSONException {
        put("email", name);
    }

    private void putName(String name) throws JSONException {
        put("name", name);
    }

    private void putType(String name) throws JSONException {
        put("type", name);
    }
}
