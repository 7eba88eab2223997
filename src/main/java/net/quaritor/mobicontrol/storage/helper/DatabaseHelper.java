/*
 * Opens the agent's SQLite database, one instance per injector, and creates its two tables when
 * the database file is first made. Callers reach the database through getDatabase, which opens it
 * writable on demand.
 */
package net.quaritor.mobicontrol.storage.helper;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.google.inject.Inject;
import com.google.inject.Singleton;

import net.quaritor.mobicontrol.db.Database;
import net.quaritor.mobicontrol.settings.SettingsColumns;

/**
 * Opens the agent's database and creates its tables: the settings, and the inventory of the
 * certificates the agent installed (one row per issuer and serial number).
 */
@Singleton
public class DatabaseHelper extends SQLiteOpenHelper implements Database {
    public static final String DATABASE_NAME = "mobicontrol.db";
    /**
     * SQLiteOpenHelper compares this with the version stored in the file; raising it makes
     * onUpgrade run on existing databases.
     */
    private static final int VERSION = 1;

    @Inject
    public DatabaseHelper(final Context context) {
        super(context, DATABASE_NAME, null, VERSION);
    }

    @Override
    public void onCreate(final SQLiteDatabase db) {
        // SQLiteOpenHelper calls onCreate only when the database is first created. Tables added
        // here therefore appear only in new databases, never in existing ones.
        db.execSQL("CREATE TABLE " + SettingsColumns.TABLE_NAME + " ("
                + SettingsColumns.ID_COLUMN + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                + SettingsColumns.NAME_COLUMN + " TEXT NOT NULL, "
                + SettingsColumns.VALUE_COLUMN + " TEXT)");
        // Inserting a row whose issuer and serial match an existing row deletes the old row and
        // keeps the new one. Reinstalling the same certificate therefore updates its row instead
        // of failing.
        db.execSQL("CREATE TABLE certificate_inventory (alias TEXT, subject TEXT, issuer TEXT, serial TEXT, "
                + "not_before INTEGER, not_after INTEGER, origin INTEGER, content BLOB, pass TEXT, "
                + "UNIQUE (issuer, serial) ON CONFLICT REPLACE)");
    }

    @Override
    public void onUpgrade(final SQLiteDatabase db, final int oldVersion, final int newVersion) {
    }

    @Override
    public SQLiteDatabase getDatabase() {
        // getWritableDatabase opens or creates the file on the first call and returns the same
        // open database afterwards. It can throw SQLiteException when the file cannot be opened.
        return getWritableDatabase();
    }
}
