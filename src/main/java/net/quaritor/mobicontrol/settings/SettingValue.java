/*
 * Immutable holder for a setting's stored text. It reads back as string, integer or boolean
 * through Optional, so a missing or unreadable value is absent instead of an error.
 */
package net.quaritor.mobicontrol.settings;

import com.google.common.base.Optional;

import net.quaritor.mobicontrol.util.IntegerParser;

/**
 * A setting's value as stored: text, which may be missing.
 */
public final class SettingValue {
    /**
     * One instance serves every empty() call; sharing works because no field can change after
     * construction.
     */
    private static final SettingValue EMPTY = new SettingValue(null);

    private final String value;

    private SettingValue(final String value) {
        this.value = value;
    }

    public static SettingValue of(final String value) {
        return new SettingValue(value);
    }

    public static SettingValue of(final int value) {
        // Example: of(5) stores "5", so getInteger gives 5 and getBoolean gives absent.
        return new SettingValue(String.valueOf(value));
    }

    public static SettingValue empty() {
        return EMPTY;
    }

    /** A missing or empty text is empty. */
    public boolean isEmpty() {
        // "" counts as empty here, though getString still gives a present "".
        return value == null || value.isEmpty();
    }

    public Optional<String> getString() {
        return Optional.fromNullable(value);
    }

    public Optional<Integer> getInteger() {
        // IntegerParser trims first, so " 42 " gives 42, while null or "4x" give absent.
        return IntegerParser.parseInt(value);
    }

    /** "true" and "1" read as true, "false" and "0" as false; other text is absent. */
    public Optional<Boolean> getBoolean() {
        // The words match in any case, such as "TRUE", but the digits match only exactly. So "yes"
        // and " 1" give absent.
        if ("true".equalsIgnoreCase(value) || "1".equals(value)) {
            return Optional.of(true);
        }
        if ("false".equalsIgnoreCase(value) || "0".equals(value)) {
            return Optional.of(false);
        }
        return Optional.absent();
    }

    @Override
    public String toString() {
        // A missing value prints as "null".
        return String.valueOf(value);
    }
}
