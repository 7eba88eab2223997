/*
 * Builds text from items with one fixed separator, from varargs or from any Iterable.
 */
package net.quaritor.mobicontrol.util.functional.collection;

/**
 * Joins items into text with a separator; a missing item is joined as empty text.
 */
public final class ListJoiner {
    private final String separator;

    private ListJoiner(final String separator) {
        this.separator = separator;
    }

    public static ListJoiner on(final String separator) {
        return new ListJoiner(separator);
    }

    public String join(final Object... items) {
        final StringBuilder joined = new StringBuilder();
        for (int i = 0; i < items.length; i++) {
            // Example: on(", ").join("a", null, "b") gives "a, , b", and no items give "".
            joined.append(i == 0 ? "" : separator).append(items[i] == null ? "" : items[i]);
        }
        return joined.toString();
    }

    public String join(final Iterable<?> items) {
        final StringBuilder text = new StringBuilder();
        for (final Object item : items) {
            // Example: on(", ") over ["a", "b"] gives "a, b".
            if (text.length() > 0) {
                text.append(separator);
            }
            text.append(item);
        }
        return text.toString();
    }
}
