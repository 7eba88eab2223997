/*
 * Names the settings table and its three columns for the storage queries.
 */
package net.quaritor.mobicontrol.settings;

import java.util.Arrays;

public final class SettingsColumns {

    private SettingsColumns() {
    }

    public static final String TABLE_NAME = "settings";
    public static final String ID_COLUMN = "_id";
    public static final String NAME_COLUMN = "name";
    public static final String VALUE_COLUMN = "value";

    private static final String[] COLUMNS = {
            ID_COLUMN,
            NAME_COLUMN,
            VALUE_COLUMN
    };

    /**
     * Returns a new copy on each call, so a caller that changes the array cannot affect later
     * queries.
     */
    public static String[] getColumns() {
        return Arrays.copyOf(COLUMNS, COLUMNS.length);
    }
}
