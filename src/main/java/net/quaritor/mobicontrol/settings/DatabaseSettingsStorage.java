/*
 * Stores settings as name/value rows in one SQLite table, where a full name such as "wifi.ssid"
 * splits at its first dot into a section name and a sub key. Single values are read and written by
 * exact name. Sections are matched with a LIKE pattern on the section prefix and regrouped into
 * SettingsSection objects. Values whose names start with the Wi-Fi password prefix go through a
 * shared static SimpleCipher on write and back on read, so callers see plain text. Failures in
 * writes and deletes are logged and passed to the error handler, while reads let SQLiteException
 * propagate.
 */
package net.quaritor.mobicontrol.settings;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.support.annotation.NonNull;

import com.google.common.base.Optional;
import com.google.inject.Inject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.quaritor.mobicontrol.StorageErrorHandler;
import net.quaritor.mobicontrol.logging.Logger;
import net.quaritor.mobicontrol.storage.helper.DatabaseHelper;
import net.quaritor.mobicontrol.util.Assert;

import org.jetbrains.annotations.NotNull;

/**
 * An implementation of {@link SettingsStorage} that stores data in the database.
 */
public class DatabaseSettingsStorage implements SettingsStorage {

    /**
     * Any name beginning with this text, e.g. "Wifi.PW" or "Wifi.PW2", has its value encrypted at
     * rest; the match is a plain case-sensitive prefix check.
     */
    public static final String WIFI_PASSWORD_PREFIX = "Wifi.PW";

    // Bound LIKE pattern keeps quotes in names from breaking the statement
    private static final String NAME_LIKE_CLAUSE = SettingsColumns.NAME_COLUMN + " like ?";
    private static final String NAME_CLAUSE = SettingsColumns.NAME_COLUMN + "=?";

    private final DatabaseHelper databaseHelper;
    private final StorageErrorHandler errorHandler;
    private final Logger logger;

    /**
     * One cipher shared by all instances, so a value written through one storage object can be
     * read back through any other in the process.
     */
    private static SimpleCipher cipher = new SimpleCipher("<cipher-seed>");

    @SuppressWarnings("WeakerAccess")
    @Inject
    public DatabaseSettingsStorage(DatabaseHelper databaseHelper, StorageErrorHandler errorHandler, Logger logger) {
        Assert.notNull(databaseHelper, "databaseHelper parameter can't be null.");
        this.databaseHelper = databaseHelper;
        this.errorHandler = errorHandler;
        this.logger = logger;
    }

    private static boolean isWifiPasswordKey(String name) {
        return name.startsWith(WIFI_PASSWORD_PREFIX);
    }

    /**
     * Reads the value column of the current row and decrypts it only when the given name is a
     * Wi-Fi password key, so the name passed must be that row's own name.
     */
    private static String readValue(String name, Cursor cursor) {
        String value = cursor.getString(cursor.getColumnIndex(SettingsColumns.VALUE_COLUMN));
        return isWifiPasswordKey(name) ? cipher.decrypt(value) : value;
    }

    /**
     * Builds the row used for both insert and update; for Wi-Fi password names the stored text is
     * the cipher output, not the given value.
     */
    @NonNull
    private static ContentValues toContentValues(String name, String value) {
        ContentValues values = new ContentValues();
        values.put(SettingsColumns.NAME_COLUMN, name);
        if (isWifiPasswordKey(name)) {
            values.put(SettingsColumns.VALUE_COLUMN, cipher.encrypt(value));
        } else {
            values.put(SettingsColumns.VALUE_COLUMN, value);
        }
        return values;
    }

    /**
     * Splits at the first dot into {section, subKey}: "wifi.ssid" gives {"wifi", "ssid"}, "a.b.c"
     * gives {"a", "b.c"}, while "wifi" or ".x" (no dot, or a leading dot) gives the whole name and
     * "".
     */
    private static String[] splitKey(final String key) {
        String keyPart = "";
        String namePart = key;
        final int index = key.indexOf('.');
        if (index + 1 <= key.length() && index > 0) {
            keyPart = key.substring(index + 1);
            namePart = key.substring(0, index);
        }
        return new String[]{namePart, keyPart};
    }

    /**
     * Groups every row by the section part of its name, creating each section the first time it
     * appears; a null cursor yields an empty list. The list is unmodifiable and ordered by the
     * HashMap, not by the table.
     */
    private static List<SettingsSection> readSections(Cursor cursor) {
        Map<String, SettingsSection> sections = new HashMap<>();
        if (cursor != null) {
            while (cursor.moveToNext()) {
                String key = cursor.getString(cursor.getColumnIndex(SettingsColumns.NAME_COLUMN));
                String value = readValue(key, cursor);
                String[] parts = splitKey(key);
                SettingsSection section;
                if (sections.containsKey(parts[0])) {
                    section = sections.get(parts[0]);
                } else {
                    section = new SettingsSection(parts[0]);
                    sections.put(section.getName(), section);
                }
                // A name with no dot ends up under the empty sub key of a section named after the
                // whole name.
                section.putValue((parts.length > 1) ? parts[1] : "", SettingValue.of(value));
            }
        }
        List<SettingsSection> result = new ArrayList<>(sections.size());
        result.addAll(sections.values());
        return Collections.unmodifiableList(result);
    }

    /**
     * Fills one section from rows already filtered to it; each row must have a non-empty sub key
     * after the first dot or the assertion fails.
     */
    private static SettingsSection readSection(String name, Cursor cursor) {
        SettingsSection section = new SettingsSection(name);
        if (cursor.getCount() > 0) {
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                String key = cursor.getString(cursor.getColumnIndex(SettingsColumns.NAME_COLUMN));
                String[] parts = splitKey(key);
                Assert.notNullOrEmpty(parts[1], "Invalid settings key: " + key);
                String value = readValue(key, cursor);
                section.putValue(parts[1], SettingValue.of(value));
                cursor.moveToNext();
            }
        }
        return section;
    }

    /**
     * String.valueOf turns a null name into the text "null" rather than a null bind argument.
     */
    private static String[] exactNameArgs(String name) {
        return new String[]{String.valueOf(name)};
    }

    /**
     * Builds the LIKE pattern for the rows under a section: "wifi" becomes "wifi.%", which matches
     * "wifi.ssid" but neither "wifi" itself nor "wifi2.x".
     */
    private static String[] sectionArgs(String sectionName) {
        return new String[]{sectionName + ".%"};
    }

    /**
     * Adds a new row and returns the id from SQLiteDatabase.insert, which is -1 when the insert
     * fails.
     */
    private long insertValue(String name, String value) {
        Assert.notNullOrEmpty(name, "name can't be null or empty.");
        Assert.notNull(name, "value can't be null or empty.");
        final ContentValues contentValues = toContentValues(name, value);
        return getDatabase().insert(SettingsColumns.TABLE_NAME, null, contentValues);
    }

    /**
     * Rewrites the row with this exact name and returns the number of rows changed; 0 means no row
     * had that name.
     */
    private long updateValue(String name, String value) {
        Assert.notNullOrEmpty(name, "name can't be null or empty.");
        Assert.notNull(name, "value can't be null or empty.");
        final ContentValues contentValues = toContentValues(name, value);
        return getDatabase().update(SettingsColumns.TABLE_NAME, contentValues, NAME_CLAUSE, exactNameArgs(name));
    }

    private Cursor queryKey(String key) {
        return getDatabase().query(true, SettingsColumns.TABLE_NAME, SettingsColumns.getColumns(),
                NAME_CLAUSE, exactNameArgs(key), null, null, null, null);
    }

    private SQLiteDatabase getDatabase() {
        return databaseHelper.getDatabase();
    }

    /**
     * Empty values are refused with false and nothing is written. Otherwise the name is looked up
     * first and the row is updated if present, else inserted, so one name keeps one row. true
     * means the write ran without an SQLiteException.
     */
    @Override
    public boolean setValue(@NotNull SectionName key, @NotNull SettingValue settingValue) {
        if (settingValue.isEmpty()) {
            return false;
        }

        Cursor cursor = null;
        try {
            String name = key.getFullName();
            String value = settingValue.getString().get();
            cursor = queryKey(name);
            if (cursor.getCount() > 0) {
                updateValue(name, value);
            } else {
                insertValue(name, value);
            }
            return true;
        } catch (SQLiteException e) {
            logger.error(e, "[DatabaseSettingsStorage][setValue] Failed to store [%s, %s] in database", key.getFullName(),
                    isWifiPasswordKey(key.getFullName()) ? "***" : settingValue.getString().get());
            errorHandler.handleError();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return false;
    }

    /**
     * Returns the first matching row's value, decrypted where needed, or an empty value when no
     * row has that name.
     */
    @NotNull
    @Override
    public SettingValue getValue(@NotNull SectionName key) {
        Cursor cursor = null;
        try {
            String name = key.getFullName();
            cursor = queryKey(name);
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                return SettingValue.of(readValue(name, cursor));
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return SettingValue.empty();
    }

    /**
     * Removes the row with this exact full name; a missing row just deletes nothing.
     */
    @Override
    public void deleteKey(@NotNull SectionName key) {
        try {
            Assert.notNull(key, "key parameter can't be null.");
            getDatabase().delete(SettingsColumns.TABLE_NAME, NAME_CLAUSE, exactNameArgs(key.getFullName()));
        } catch (SQLiteException e) {
            logger.error(e, "[DatabaseSettingsStorage][deleteKey] Failed to delete key: %s", key.getFullName());
            errorHandler.handleError();
        }
    }

    /**
     * Loads every row named "<name>.<something>" into one section. With no such rows the section
     * is empty but keeps the name, which must be non-empty because the SettingsSection constructor
     * asserts it.
     */
    @NotNull
    @Override
    public SettingsSection getSection(String name) {
        Cursor cursor = null;
        try {
            cursor = getDatabase().query(true, SettingsColumns.TABLE_NAME,
                    SettingsColumns.getColumns(), NAME_LIKE_CLAUSE, sectionArgs(name), null, null, null, null);
            return readSection(name, cursor);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    @Override
    public List<SettingsSection> getSections() {
        Cursor cursor = null;
        try {
            cursor = getDatabase().query(true, SettingsColumns.TABLE_NAME,
                    SettingsColumns.getColumns(), null, null, null, null, null, null);
            return readSections(cursor);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * The pattern prefix + "%.%" matches names that start with the prefix and contain a dot
     * somewhere after it: "wi" matches "wifi.ssid" and "wired.x" but not "wifi".
     */
    private Cursor querySectionKeys(String namePrefix) {
        return getDatabase().query(true, SettingsColumns.TABLE_NAME, SettingsColumns.getColumns(),
                NAME_LIKE_CLAUSE, new String[]{namePrefix + "%.%"}, null, null, null, null);
    }

    @Override
    public List<SettingsSection> findSections(String namePrefix) {
        Cursor cursor = null;
        try {
            cursor = querySectionKeys(namePrefix);
            return readSections(cursor);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Deletes every row under the section using the same pattern as getSection, so a row named
     * exactly like the section is kept.
     */
    @Override
    public void deleteSection(String name) {
        try {
            getDatabase().delete(SettingsColumns.TABLE_NAME, NAME_LIKE_CLAUSE, sectionArgs(name));
        } catch (SQLiteException e) {
            logger.error(e, "[DatabaseSettingsStorage][deleteSection] Failed to delete section: %s", name);
            errorHandler.handleError();
        }
    }

    /**
     * Writes each present value under "<section>.<subKey>". Empty values are skipped, not deleted.
     * An exception stops the loop, leaving the keys handled before it already written.
     */
    @Override
    public void setSection(SettingsSection section) {
        try {
            final String parentSectionName = section.getName();
            for (String subKey : section.getKeys()) {
                Optional<String> value = section.getValue(subKey).getString();
                if (value.isPresent()) {
                    // A null sub key stores the value under the bare section name; an empty one is
                    // present and gives "section.".
                    final String name = Optional.fromNullable(subKey).isPresent()
                            ? parentSectionName + "." + subKey
                            : parentSectionName;
                    // A key already stored is updated in place; only a new one is inserted.
                    if (updateValue(name, value.get()) == 0) {
                        insertValue(name, value.get());
                    }
                }
            }
        } catch (SQLiteException e) {
            logger.error(e, "[DatabaseSettingsStorage][setSection] Failed to store section: %s", section.getName());
            errorHandler.handleError();
        }
    }
}
