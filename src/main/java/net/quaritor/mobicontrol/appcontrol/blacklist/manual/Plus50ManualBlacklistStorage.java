/*
 * Stores blocked entries in a single settings section, where each entry is its own key and its
 * value is the same name. Reading returns the non-empty values sorted. Profile sections, found by
 * prefix, are listed together with that section, so both are handled as one group.
 */
package net.quaritor.mobicontrol.appcontrol.blacklist.manual;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import javax.inject.Inject;

import net.quaritor.mobicontrol.annotation.Deprecated;
import net.quaritor.mobicontrol.settings.SectionName;
import net.quaritor.mobicontrol.settings.SettingValue;
import net.quaritor.mobicontrol.settings.SettingsSection;
import net.quaritor.mobicontrol.settings.SettingsStorage;
import net.quaritor.mobicontrol.util.StringUtils;

public class Plus50ManualBlacklistStorage extends BaseManualBlacklistStorage {
    @Deprecated
    /*package*/ static final String SECTION_NAME_BLOCKED_ACTIVITIES = "BlockedActivityList";

    @Inject
    public Plus50ManualBlacklistStorage(final SettingsStorage settingsStorage) {
        super(settingsStorage);
    }

    @Override
    protected List<SettingsSection> getAllSections() {
        // Collects every section whose name starts with the profile prefix. The blocked-entries
        // section is added after them.
        final String pollingPrefix = SectionName.of(PROFILE_PREFIX).getFullName();
        final List<SettingsSection> sectionList = new ArrayList<>(storage.findSections(pollingPrefix));

        final SectionName blockedActivitiesSection = SectionName.of(SECTION_NAME_BLOCKED_ACTIVITIES);
        sectionList.add(storage.getSection(blockedActivitiesSection.getFullName()));
        return sectionList;
    }

    @Override
    public void storeBlockedActivities(final Collection<String> activities) {
        // An entry already stored is written to the same key again, so duplicates never appear.
        for (final String activity : activities) {
            addBlockedActivity(activity);
        }
    }

    @Override
    public void removeBlockedActivities(final Collection<String> activities) {
        for (final String activityName : activities) {
            removeBlockedActivity(activityName);
        }
    }

    @Override
    public Collection<String> readBlockedActivities() {
        List<String> activities = new ArrayList<>();
        final SectionName sectionName = SectionName.of(SECTION_NAME_BLOCKED_ACTIVITIES);
        final SettingsSection section = storage.getSection(sectionName.getFullName());
        for (final String key : section.getKeys()) {
            final String value = section.getValue(key).getString().get();
            // Empty values are skipped, so they never come back as blocked entries.
            if (!StringUtils.isEmpty(value)) {
                activities.add(value);
            }
        }

        // Sorting gives callers a stable ascending order.
        Collections.sort(activities);
        return activities;
    }

    private void addBlockedActivity(final String item) {
        storage.setValue(getBlockedActivitySectionName().withKey(item), SettingValue.of(item));
    }

    private void removeBlockedActivity(final String item) {
        // Deletes the key named after the entry; that key was set by addBlockedActivity.
        storage.deleteKey(getBlockedActivitySectionName().withKey(item));
    }

    private static SectionName getBlockedActivitySectionName() {
        return SectionName.of(SECTION_NAME_BLOCKED_ACTIVITIES);
    }

}
