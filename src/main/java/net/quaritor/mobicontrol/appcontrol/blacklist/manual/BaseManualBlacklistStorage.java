/*
 * Maps blacklist profiles to settings sections and back. Each profile lives in a section named
 * with the prefix followed by the profile name. Reading turns each matching section into a
 * BlackListProfile. Storing writes the flags as 1 or 0 and the component lists as comma-joined
 * strings. Resetting deletes the sections whose profile passes a filter; subclasses may widen
 * which sections a reset visits.
 */
package net.quaritor.mobicontrol.appcontrol.blacklist.manual;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.quaritor.mobicontrol.appcontrol.BlackListProfile;
import net.quaritor.mobicontrol.settings.SectionName;
import net.quaritor.mobicontrol.settings.SettingValue;
import net.quaritor.mobicontrol.settings.SettingsSection;
import net.quaritor.mobicontrol.settings.SettingsStorage;
import net.quaritor.mobicontrol.util.StringUtils;
import net.quaritor.mobicontrol.util.functional.function.Filter;

/**
 * A profile is the settings section "PollBlacklist_NAME" with the keys Blocked and Allowed (comma
 * separated components: "package", "package.FORCEBLOCK" or "package/class"), Enabled (default
 * on), ForcePolling and SamsungSoftBlocking (default off).
 */
public abstract class BaseManualBlacklistStorage implements ManualBlacklistStorage {
    static final String PROFILE_PREFIX = "PollBlacklist_";
    private static final String BLOCKED = "Blocked";
    private static final String ALLOWED = "Allowed";
    private static final String ENABLED = "Enabled";
    private static final String FORCE_POLLING = "ForcePolling";
    private static final String SOFT_BLOCKING = "SamsungSoftBlocking";

    protected final SettingsStorage storage;

    protected BaseManualBlacklistStorage(final SettingsStorage storage) {
        this.storage = storage;
    }

    /** The sections a full reset deletes. */
    protected List<SettingsSection> getAllSections() {
        // Subclasses may override this to return more sections; resetProfiles then applies the
        // prefix check to them.
        return storage.findSections(PROFILE_PREFIX);
    }

    @Override
    public List<BlackListProfile> getProfiles(final Filter<Boolean, BlackListProfile> filter) {
        final List<BlackListProfile> profiles = new ArrayList<>();
        for (final SettingsSection section : storage.findSections(PROFILE_PREFIX)) {
            final BlackListProfile profile = readProfile(section);
            // A null filter accepts every profile.
            if (filter == null || filter.filter(profile)) {
                profiles.add(profile);
            }
        }
        return profiles;
    }

    @Override
    public void resetProfiles(final Filter<Boolean, BlackListProfile> filter) {
        for (final SettingsSection section : getAllSections()) {
            // With a null filter, every section returned by getAllSections is deleted. Otherwise a
            // section must carry the prefix and its parsed profile must pass the filter.
            if (filter == null || section.getName().startsWith(PROFILE_PREFIX) && filter.filter(readProfile(section))) {
                storage.deleteSection(section.getName());
            }
        }
    }

    @Override
    public void storeProfile(final BlackListProfile profile) {
        final SectionName section = SectionName.of(PROFILE_PREFIX + profile.name());
        // Flags are stored as 1 or 0, which readProfile reads back through getBoolean.
        storage.setValue(section.withKey(ENABLED), SettingValue.of(profile.isEnabled() ? 1 : 0));
        storage.setValue(section.withKey(FORCE_POLLING), SettingValue.of(profile.isForcePolling() ? 1 : 0));
        // Lists are written after the flags; an empty set deletes the key instead of storing an
        // empty string.
        writeList(section.withKey(BLOCKED), profile.getBlockedComponents());
        writeList(section.withKey(ALLOWED), profile.getAllowedComponents());
    }

    @Override
    public boolean isForcePolling(final String profileName) {
        // Reads straight from storage, so it shows the latest stored value, not a loaded profile;
        // a missing key gives false.
        return readFlag(profileName, FORCE_POLLING, false);
    }

    @Override
    public boolean isSamsungSoftBlocking(final String profileName) {
        return readFlag(profileName, SOFT_BLOCKING, false);
    }

    /** A settings key for a component name. */
    protected static String nameToKey(final String name) {
        // Only slashes change: "com.a/com.a.Main" becomes "com.a_com.a.Main".
        return name.replace('/', '_');
    }

    private boolean readFlag(final String profileName, final String key, final boolean defaultValue) {
        return storage.getValue(SectionName.of(PROFILE_PREFIX + profileName, key)).getBoolean().or(defaultValue);
    }

    private void writeList(final SectionName name, final Collection<String> items) {
        // Deleting the key keeps reads consistent: readList then starts from the empty default and
        // returns an empty set.
        if (items.isEmpty()) {
            storage.deleteKey(name);
        } else {
            storage.setValue(name, SettingValue.of(String.join(",", items)));
        }
    }

    private static BlackListProfile readProfile(final SettingsSection section) {
        // Strips the prefix: the section "PollBlacklist_Work" gives the profile name "Work".
        final String name = section.getName().substring(PROFILE_PREFIX.length());
        // A missing Enabled key counts as enabled, and a missing ForcePolling key counts as off.
        return new BlackListProfile(name,
                section.getValue(ENABLED).getBoolean().or(true),
                section.getValue(FORCE_POLLING).getBoolean().or(false),
                readList(section, BLOCKED), readList(section, ALLOWED));
    }

    private static Set<String> readList(final SettingsSection section, final String key) {
        final Set<String> items = new HashSet<>();
        // Splits on commas, trims each item and drops blanks: " a, b,,a" gives {"a", "b"}, and a
        // missing key gives an empty set.
        for (final String item : Arrays.asList(section.getValue(key).getString().or("").split(","))) {
            if (!StringUtils.isEmpty(item.trim())) {
                items.add(item.trim());
            }
        }
        return items;
    }
}
