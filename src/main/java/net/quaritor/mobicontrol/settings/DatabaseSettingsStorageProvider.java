/*
 * Lets the injector build the database-backed SettingsStorage from the helper, error handler and
 * logger injected here. get delegates to createStorage, which hands those same three objects to a
 * new DatabaseSettingsStorage on every call; the singleton scope in SettingsModule is what keeps
 * one instance in use.
 */
package net.quaritor.mobicontrol.settings;

import com.google.inject.Inject;
import com.google.inject.Provider;

import net.quaritor.mobicontrol.StorageErrorHandler;
import net.quaritor.mobicontrol.logging.Logger;
import net.quaritor.mobicontrol.storage.helper.DatabaseHelper;

import org.jetbrains.annotations.NotNull;

/**
 * A provider for {@link DatabaseSettingsStorage}s.
 */
public class DatabaseSettingsStorageProvider implements Provider<SettingsStorage> {

    private final DatabaseHelper databaseHelper;
    private final StorageErrorHandler errorHandler;
    private final Logger logger;

    @Override
    public SettingsStorage get() {
        return createStorage();
    }

    /**
     * Constructor.
     *
     * @param databaseHelper the database helper.
     */
    @SuppressWarnings("WeakerAccess")
    @Inject
    public DatabaseSettingsStorageProvider(@NotNull DatabaseHelper databaseHelper, @NotNull StorageErrorHandler errorHandler, @NotNull Logger logger) {
        this.databaseHelper = databaseHelper;
        this.errorHandler = errorHandler;
        this.logger = logger;
    }

    /**
     * Can also be called directly; each call returns a separate storage over the same helper.
     */
    public SettingsStorage createStorage() {
        return new DatabaseSettingsStorage(databaseHelper, errorHandler, logger);
    }
}
