/*
 * Ordered key and value map whose text form is one KEY=VALUE line per entry.
 */
package net.quaritor.mobicontrol.util;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Keys and values in the order they were put; a key put again keeps its place.
 */
public class PropertyList implements KeyValueCollection {
    private final Map<String, String> properties = new LinkedHashMap<>();

    @Override
    public void put(final String key, final String value) {
        // LinkedHashMap keeps first-insertion order, so putting "a" again replaces its value but
        // not its place.
        properties.put(key, value);
    }

    public String get(final String key) {
        return properties.get(key);
    }

    @Override
    public String toString() {
        final StringBuilder builder = new StringBuilder();
        for (final Map.Entry<String, String> entry : properties.entrySet()) {
            // Every entry ends with a newline: {a=1, b=2} prints "a=1\nb=2\n" and an empty list
            // prints "". A null value prints as "null".
            builder.append(entry.getKey()).append('=').append(entry.getValue()).append('\n');
        }
        return builder.toString();
    }
}
