/*
 * Holds one section's sub keys and values in a HashMap; DatabaseSettingsStorage fills it on read
 * and stores it through setSection. A child section starts with a copy of its parent's entries and
 * keeps its own map from then on. The whole content can be reduced to a SHA-1 digest. The key and
 * value views handed out are read-only but reflect later changes to the section.
 */
package net.quaritor.mobicontrol.settings;

import com.google.common.base.Optional;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.quaritor.mobicontrol.util.Assert;
import net.quaritor.mobicontrol.util.StringUtils;

import org.jetbrains.annotations.NotNull;

/**
 * Container for key value pairs, grouped in sections.
 */
public class SettingsSection {

    private final String name;
    private final Map<String, SettingValue> values;

    /**
     * Create new instance of {@link SettingsSection} with supplied name.
     *
     * @param name section name
     */
    public SettingsSection(String name) {
        Assert.notNullOrEmpty(name, "Name should not be null or empty");

        this.name = name;
        values = new HashMap<String, SettingValue>();
    }

    /**
     * Copies the parent's entries into a new map, so later puts on either section do not reach the
     * other; this constructor asserts only that the parent is non-null.
     */
    public SettingsSection(String name, SettingsSection parent) {
        Assert.notNull(parent);

        this.name = name;
        this.values = new HashMap<String, SettingValue>(parent.values);
    }

    /**
     * Get section name.
     *
     * @return section name
     */
    public String getName() {
        return name;
    }

    /**
     * Create child section.
     *
     * @param name the name
     * @return the child section
     */
    public SettingsSection createChild(final String name) {
        return new SettingsSection(name, this);
    }

    /**
     * Get all sub keys for the section. If section is {@code SettingsSection section = settings.getSection("wifi")}
     * and settings contains two entries: {@code wifi.enabled} and {@code wifi.ssid}, then
     * {@link #getKeys()} will return Set {@code ["enabled", "ssid"]}
     *
     * @return set of keys
     */
    public Set<String> getKeys() {
        // Unmodifiable view over the live key set: keys added later appear in it, and iteration
        // follows HashMap order.
        return Collections.unmodifiableSet(values.keySet());
    }

    /**
     * Get value for the key within section.
     *
     * @param key the key
     * @return value for the key within section or {@link SettingValue#empty()} if not found
     */
    @NotNull
    public SettingValue getValue(String key) {
        return values.containsKey(key) ? values.get(key) : SettingValue.empty();
    }

    /**
     * Put value for the key. If key is {@code wifi.enabled} the section should be {@code wifi} and key should be
     * {@code enabled}.
     *
     * @param key   the key
     * @param value value to add
     */
    public void putValue(String key, SettingValue value) {
        // A duplicate key replaces the earlier value.
        values.put(key, value);
    }

    /**
     * Get count of entries within section.
     *
     * @return count of entries within section
     */
    public int size() {
        return values.size();
    }

    /**
     * Hashes values in sorted key order, so equal contents give equal digests whatever the
     * insertion order. Keys themselves and empty values are not hashed: {"b":"2","a":"1"} hashes
     * the bytes of "1" then "2", using the platform default charset, and the result is returned as
     * hex.
     */
    public String computeDigest() {
        try {
            MessageDigest digest = MessageDigest.getInstance("sha-1");
            List<String> keys = new ArrayList<String>(values.keySet());
            Collections.sort(keys);
            for (String key : keys) {
                Optional<String> value = values.get(key).getString();
                if (value.isPresent()) {
                    digest.update(value.get().getBytes());
                }
            }
            return StringUtils.toHexString(digest.digest());
        } catch (NoSuchAlgorithmException e) {
            // Java platforms are required to provide SHA-1, so a missing algorithm is rethrown as
            // an unchecked exception.
            throw new IllegalStateException(e);
        }
    }

    /**
     * Read-only live view of the values, without their keys and in HashMap order.
     */
    public Collection<SettingValue> getValues() {
        return Collections.unmodifiableCollection(values.values());
    }
}
