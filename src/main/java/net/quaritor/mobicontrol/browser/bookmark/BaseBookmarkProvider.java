/*
 * Reads the bookmark list from SettingsStorage again on every call, by index from 0 to Count minus
 * one.
 */
package net.quaritor.mobicontrol.browser.bookmark;

import java.util.ArrayList;
import java.util.List;

import net.quaritor.mobicontrol.logging.Logger;
import net.quaritor.mobicontrol.settings.SectionName;
import net.quaritor.mobicontrol.settings.SettingsStorage;

/**
 * The bookmarks the server pushed: section Bookmarks, Count, then Name{i} and Url{i} from 0.
 */
public class BaseBookmarkProvider {
    private static final String SECTION = "Bookmarks";

    private final SettingsStorage settingsStorage;
    private final Logger logger;

    public BaseBookmarkProvider(final SettingsStorage settingsStorage, final Logger logger) {
        this.settingsStorage = settingsStorage;
        this.logger = logger;
    }

    public List<Bookmark> getBookmarks() {
        final List<Bookmark> bookmarks = new ArrayList<>();
        // A missing Count reads as 0, which gives an empty list.
        final int count = settingsStorage.getValue(SectionName.of(SECTION, "Count")).getInteger().or(0);
        for (int i = 0; i < count; i++) {
            // A missing name or URL becomes an empty string, so the list always has exactly Count
            // entries; for a Count of 2 it reads indices 0 and 1.
            bookmarks.add(new Bookmark(settingsStorage.getValue(SectionName.of(SECTION, "Name").forIndex(i)).getString().or(""),
                    settingsStorage.getValue(SectionName.of(SECTION, "Url").forIndex(i)).getString().or("")));
        }
        logger.debug("[BaseBookmarkProvider][getBookmarks] - %d bookmark(s)", count);
        return bookmarks;
    }
}
