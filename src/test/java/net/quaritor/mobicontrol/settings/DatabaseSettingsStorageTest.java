/*
 * Tests DatabaseSettingsStorage, which keeps settings as rows of a SQLite "settings" table whose
 * name joins section and key with a dot. Values written by one storage must be readable by a new
 * storage over a new helper. Values in the "Wifi.PW" section must be stored encrypted, and the
 * same text stored twice must give different stored values. Sections can be listed by name prefix,
 * and keys must match their exact, case-sensitive name. Every SQLite failure must go to the
 * StorageErrorHandler.
 */
package net.quaritor.mobicontrol.settings;

import android.app.Application;
import android.database.Cursor;

import java.util.List;

import net.quaritor.mobicontrol.StorageErrorHandler;
import net.quaritor.mobicontrol.logging.Logger;
import net.quaritor.mobicontrol.storage.helper.DatabaseHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class DatabaseSettingsStorageTest {
    private final Logger logger = new Logger("test", null);
    private final DatabaseHelper helper = new DatabaseHelper(RuntimeEnvironment.getApplication());
    /**
     * Counts calls to handleError, which the overriding handler below increments instead of
     * handling the error.
     */
    private int errors;
    private final StorageErrorHandler errorHandler = new StorageErrorHandler(logger) {
        @Override
        public void handleError() {
            errors++;
        }
    };

    /**
     * Each storage gets its own DatabaseHelper over the same application database, standing for a
     * later start of the agent.
     */
    private SettingsStorage newStorage() {
        return new DatabaseSettingsStorage(new DatabaseHelper(RuntimeEnvironment.getApplication()), errorHandler, logger);
    }

    @Test
    public void valuesAndEncryptedPasswordSurviveANewStorage() {
        final SettingsStorage storage = newStorage();
        assertTrue(storage.setValue(SectionName.of("Wifi", "Ssid"), SettingValue.of("office")));
        assertTrue(storage.setValue(SectionName.of("Wifi", "Ssid"), SettingValue.of("lab")));
        // The Wifi.PW section is the one the raw query at 666 expects to find stored encrypted.
        assertTrue(storage.setValue(SectionName.of("Wifi.PW", "Lab"), SettingValue.of("s3cret")));
        assertTrue(storage.setValue(SectionName.of("Wifi.PW", "Home"), SettingValue.of("s3cret")));
        // An empty value is refused (false) and nothing is stored, so reading it back at 665 is
        // empty.
        assertFalse(storage.setValue(SectionName.of("Wifi", "Empty"), SettingValue.of("")));

        final SettingsStorage again = newStorage();
        assertEquals("lab", again.getValue(SectionName.of("Wifi", "Ssid")).getString().get());
        assertEquals("s3cret", again.getValue(SectionName.of("Wifi.PW", "Lab")).getString().get());
        assertTrue(again.getValue(SectionName.of("Wifi", "Empty")).isEmpty());
        // The LIKE pattern picks both password rows, which are stored as "Wifi.PW.Lab" and
        // "Wifi.PW.Home". moveToFirst must be called before the first getString.
        try (Cursor raw = helper.getDatabase().rawQuery("SELECT value FROM settings WHERE name LIKE 'Wifi.PW.%'", null)) {
            raw.moveToFirst();
            final String first = raw.getString(0);
            raw.moveToNext();
            assertTrue(first.startsWith(";!@"));
            // Both rows hold "s3cret", yet the stored texts differ, so the encryption does not map
            // equal plaintexts to equal output.
            assertNotEquals(first, raw.getString(0));
        }
        // A later process has a cipher of its own with the same password.
        assertEquals("s3cret", new SimpleCipher("password").decrypt(new SimpleCipher("password").encrypt("s3cret")));
    }

    @Test
    public void sectionsAreReadListedReplacedAndDeleted() {
        final SettingsStorage storage = newStorage();
        storage.setValue(SectionName.of("Vpn1", "Host"), SettingValue.of("a"));
        storage.setValue(SectionName.of("Vpn1", "Port"), SettingValue.of(443));
        storage.setValue(SectionName.of("Vpn2", "Host"), SettingValue.of("b"));
        storage.setValue(SectionName.of("Mail", "Host"), SettingValue.of("c"));

        assertEquals(443, (int) storage.getSection("Vpn1").getValue("Port").getInteger().get());
        // Listing by the prefix "Vpn" finds Vpn1 and Vpn2 but not Mail.
        final List<SettingsSection> vpns = storage.findSections("Vpn");
        assertEquals(2, vpns.size());
        final SettingsSection replaced = new SettingsSection("Mail");
        replaced.putValue("User", SettingValue.of("bob"));
        // setSection alone does not drop keys already stored, as the Apn test shows, so the
        // section is deleted first to replace it whole.
        storage.deleteSection("Mail");
        storage.setSection(replaced);
        assertEquals("[User]", storage.getSection("Mail").getKeys().toString());
        storage.deleteSection("Vpn1");
        storage.deleteKey(SectionName.of("Vpn2", "Host"));
        // Vpn1 is deleted, and Vpn2 disappears once its only key is gone, so Mail is the one
        // section left.
        assertEquals(1, storage.getSections().size());
    }

    @Test
    public void keysAreUpdatedAndDeletedByTheirExactName() {
        final SettingsStorage storage = newStorage();
        storage.setValue(SectionName.of("Apn", "Name_1"), SettingValue.of("a"));
        // In SQL LIKE, "_" matches any character and "Name_1" could also match "NameX1"; the test
        // requires an exact, case-sensitive match, so these are three separate keys.
        storage.setValue(SectionName.of("Apn", "NameX1"), SettingValue.of("b"));
        storage.setValue(SectionName.of("Apn", "name_1"), SettingValue.of("c"));
        storage.setValue(SectionName.of("Apn", "Name_1"), SettingValue.of("d"));
        storage.deleteKey(SectionName.of("Apn", "Name_1"));
        final SettingsSection section = new SettingsSection("Apn");
        section.putValue("name_1", SettingValue.of("e"));
        // setSection writes name_1 again ("c" becomes "e") and leaves NameX1 as it is.
        storage.setSection(section);

        assertEquals("b", storage.getValue(SectionName.of("Apn", "NameX1")).getString().get());
        assertEquals("e", storage.getValue(SectionName.of("Apn", "name_1")).getString().get());
        assertTrue(storage.getValue(SectionName.of("Apn", "Name_1")).isEmpty());
    }

    @Test
    public void sqliteFailureReachesTheErrorHandler() {
        final SettingsStorage storage = newStorage();
        // The table is dropped through a second helper over the same database, so the storage's
        // next statements fail inside SQLite.
        helper.getDatabase().execSQL("DROP TABLE settings");

        assertFalse(storage.setValue(SectionName.of("Wifi", "Ssid"), SettingValue.of("office")));
        storage.deleteSection("Wifi");
        // Both the failed write and the failed section delete must reach the handler, once each.
        assertEquals(2, errors);
    }
}
