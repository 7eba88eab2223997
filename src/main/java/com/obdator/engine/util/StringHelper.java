/*
 * Emptiness checks that accept null: null and the zero-length string count as empty, while a
 * string of spaces does not.
 */
package com.obdator.engine.util;

public final class StringHelper {

    private StringHelper() {
    }

    public static boolean isEmpty(String s) {
        return s == null || s.length() == 0;
    }

    public static boolean isNotEmpty(String s) {
        return !isEmpty(s);
    }
}
