package net.quaritor.mobicontrol.settings;

import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * Common interface for settings storage.
 */
public interface SettingsStorage {
    /**
     * Stores a setting value.
     *
     * @param key   The setting key.
     * @param value The setting value.
     * @return true if the setting was successful, otherwise false.
     */
    boolean setValue(@NotNull SectionName key, @NotNull SettingValue value);

    /**
     * Gets a setting value.
     *
     * @param key The setting key.
     * @return A setting value.
     */
    @NotNull
    SettingValue getValue(SectionName key);

    /**
     * Deletes a settings key.
     *
     * @param key The setting key.
     */
    void deleteKey(@NotNull SectionName key);

    /**
     * Gets settings keys from section.
     *
     * @param section The settings section.
     * @return The settings section.
     */
    @NotNull
    SettingsSection getSection(String section);

    /**
     * Stores section in the storage.
     *
     * @param section Section to store.
     */
    void setSection(SettingsSection section);

    /**
     * Gets all sections.
     *
     * @return The list of {@link net.quaritor.mobicontrol.settings.SettingsSection}.
     */
    List<SettingsSection> getSections();

    /**
     * Finds sections satisfied the key specified.
     *
     * @param key Key to find sections.
     * @return The list of sections find.
     */
    List<SettingsSection> findSections(String key);

    /**
     * Deletes input section from storage.
     *
     * @param section The section to delete.
     */
    void deleteSection(String section);
}
