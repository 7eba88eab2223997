/*
 * Wraps an array or collection that may be null as a list. map and filter each return a new
 * wrapper and leave this one unchanged.
 */
package net.quaritor.mobicontrol.util.functional.collection;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import net.quaritor.mobicontrol.util.functional.function.Filter;

/**
 * A list that may be missing: a null array or collection reads as empty.
 */
public final class ListOptional<T> {
    private final List<T> items;

    private ListOptional(final List<T> items) {
        this.items = items;
    }

    public static <T> ListOptional<T> of(final T[] items) {
        // Arrays.asList is a view over the array, so later writes to the array show through. The
        // collection overload copies instead.
        return new ListOptional<>(items == null ? Collections.<T>emptyList() : Arrays.asList(items));
    }

    public static <T> ListOptional<T> of(final Collection<T> items) {
        return new ListOptional<>(items == null ? Collections.<T>emptyList() : new ArrayList<>(items));
    }

    public <R> ListOptional<R> map(final Filter<R, ? super T> filter) {
        // Size and order are kept: each item maps to exactly one result, including null results.
        final List<R> mapped = new ArrayList<>(items.size());
        for (final T item : items) {
            mapped.add(filter.filter(item));
        }
        return new ListOptional<>(mapped);
    }

    /** The items the filter keeps. */
    public ListOptional<T> filter(final Filter<Boolean, ? super T> filter) {
        final List<T> kept = new ArrayList<>();
        for (final T item : items) {
            if (filter.filter(item)) {
                kept.add(item);
            }
        }
        return new ListOptional<>(kept);
    }

    public T[] toArray(final T[] array) {
        // Follows List.toArray: a big enough array is filled and returned, otherwise a new array
        // of its type is made.
        return items.toArray(array);
    }

    public List<T> toList() {
        // Returns a fresh copy, so changes to it never reach this wrapper.
        return new ArrayList<>(items);
    }
}
