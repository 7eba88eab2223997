package net.quaritor.mobicontrol.storage.helper;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.google.inject.Inject;
import com.google.inject.Singleton;

import net.quaritor.mobicontrol.settings.SettingsColumns;

/**
 * Opens the agent's database and creates its tables.
 */
@Singleton
public class DatabaseHelper extends SQLiteOpenHelper {
    public static final String DATABASE_NAME = "mobicontrol.db";
    private static final int VERSION = 1;

    @Inject
    public DatabaseHelper(final Context context) {
        super(context, DATABASE_NAME, null, VERSION);
    }

    @Override
    public void onCreate(final SQLiteDatabase db) {
        db.execSQL("CREATE TABLE " + SettingsColumns.TABLE_NAME + " ("
                + SettingsColumns.ID_COLUMN + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                + SettingsColumns.NAME_COLUMN + " TEXT NOT NULL, "
                + SettingsColumns.VALUE_COLUMN + " TEXT)");
    }

    @Override
    public void onUpgrade(final SQLiteDatabase db, final int oldVersion, final int newVersion) {
    }

    public SQLiteDatabase getDatabase() {
        return getWritableDatabase();
    }
}
