/*
 * Declares one operation that takes a string named iso and returns a boolean result.
 */
package net.quaritor.mobicontrol.locale;

public interface LocaleChangeHandler {
    boolean changeLocale(String iso);
}
