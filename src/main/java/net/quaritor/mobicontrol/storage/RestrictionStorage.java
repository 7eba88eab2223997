/*
 * Escapes text so it can sit inside a JSON string literal in managed configuration text.
 */
package net.quaritor.mobicontrol.storage;

/**
 * Writes values into the JSON text of managed configurations.
 */
public class RestrictionStorage {
    /** The text as a JSON string's content: quotes, backslashes and control characters escaped. */
    public String escape(final String value) {
        // Null passes through as null, not as the text "null".
        if (value == null) {
            return null;
        }
        final StringBuilder escaped = new StringBuilder();
        for (final char c : value.toCharArray()) {
            if (c == '"' || c == '\\') {
                // A quote becomes \" and a backslash becomes \\.
                escaped.append('\\').append(c);
            } else if (c < 0x20) {
                escaped.append(String.format("\\u%04x", (int) c));
            } else {
                escaped.append(c);
            }
        }
        return escaped.toString();
    }
}
