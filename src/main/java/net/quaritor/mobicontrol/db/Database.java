/*
 * Gives access to the agent's SQLite database; Guice uses DatabaseHelper unless another binding is
 * made.
 */
package net.quaritor.mobicontrol.db;

import android.database.sqlite.SQLiteDatabase;

import com.google.inject.ImplementedBy;

import net.quaritor.mobicontrol.storage.helper.DatabaseHelper;

/**
 * The agent's database.
 */
@ImplementedBy(DatabaseHelper.class)
public interface Database {
    SQLiteDatabase getDatabase();
}
