/*
 * Gathers device build columns into a JSON object under keys of the same name; setColumn stores
 * only the ten recognized columns and silently drops any others.
 */
package com.obdator.engine.info;

import org.json.JSONException;
import org.json.JSONObject;

final class BuildInfo extends JSONObject implements InfoSink {
    @Override
    public void setColumn(String columnName, String columnData) {
        try {
            // Unknown names fall through with no action, while a null columnName throws
            // NullPointerException from the switch, which this method does not catch.
            switch (columnName) {
                case "board":        putBoard(columnData);        break;
                case "bootloader":   putBootloader(columnData);   break;
                case "brand":        putBrand(columnData);        break;
                case "device":       putDevice(columnData);       break;
                case "display":      putDisplay(columnData);      break;
                case "hardware":     putHardware(columnData);     break;
                case "id":           putId(columnData);           break;
                case "manufacturer": putManufacturer(columnData); break;
                case "model":        putModel(columnData);        break;
                case "product":      putProduct(columnData);      break;
            }
        } catch (JSONException e) {
            // JSONException is logged rather than rethrown, so one bad column still leaves the
            // other columns stored.
            InfoLog.error(String.format("JSONException occurred while storing device build info. Column name: %s, Column data: %s, Exception: %s",
                    columnName, columnData, e.getMessage()));
        }
    }

    /**
     * Each put replaces any earlier value for its key, so when several cursor rows carry the
     * column the last row wins; a null value removes the key.
     */
    private void putBoard(String name) throws JSONException  {
        put("board", name);
    }

    private void putBootloader(String name) throws JSONException {
        put("bootloader", name);
    }

    private void putBrand(String name) throws JSONException {
        put("brand", name);
    }

    private void putDevice(String name) throws JSONException {
        put("device", name);
    }

    private void putDisplay(String name) throws JSONException {
        put("display", name);
    }

    private void putHardware(String name) throws JSONException {
        put("hardware", name);
    }

    private void putId(String name) throws JSONException {
        put("id", name);
    }

    private void putManufacturer(String name) throws JSONException {
        put("manufacturer", name);
    }

    private void putModel(String name) throws JSONException {
        put("model", name);
    }

    private void putProduct(String name) throws JSONException {
        put("product", name);
    }
}
