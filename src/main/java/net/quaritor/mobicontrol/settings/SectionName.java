/*
 * Immutable setting name. Every change returns a new instance, so one SectionName can be shared
 * freely. A null key means the name is the section alone.
 */
package net.quaritor.mobicontrol.settings;

/**
 * The name of a setting: its section and, within it, its key. The full name is
 * "section.key", or the section alone.
 */
public final class SectionName {
    private final String section;
    private final String key;

    private SectionName(final String section, final String key) {
        this.section = section;
        this.key = key;
    }

    public static SectionName of(final String section) {
        return new SectionName(section, null);
    }

    public static SectionName of(final String section, final String key) {
        return new SectionName(section, key);
    }

    /** The setting of the index-th entry: the index follows the key. */
    public SectionName forIndex(final int index) {
        // Example: of("apn", "name").forIndex(2) has key "name2" and full name "apn.name2". With
        // no key, of("apn").forIndex(2) has key "2" and full name "apn.2".
        return new SectionName(section, (key == null ? "" : key) + index);
    }

    public SectionName withKey(final String newKey) {
        return new SectionName(section, newKey);
    }

    public String getSection() {
        return section;
    }

    public String getKey() {
        return key;
    }

    public String getFullName() {
        // The dot is added only when a key exists, so of("apn") prints "apn".
        return key == null ? section : section + '.' + key;
    }

    @Override
    public String toString() {
        return getFullName();
    }
}
