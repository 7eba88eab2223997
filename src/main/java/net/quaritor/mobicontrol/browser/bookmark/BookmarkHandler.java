/*
 * Two-way contract with a browser: one call writes the managed list in, the other filters a
 * candidate list.
 */
package net.quaritor.mobicontrol.browser.bookmark;

import java.util.List;

/**
 * Puts the managed bookmarks into a browser.
 */
public interface BookmarkHandler {
    void applyBookmarks(List<Bookmark> entries);

    /** The bookmarks of those given that the browser can hold. */
    List<Bookmark> getBookmarks(List<Bookmark> existingBookmarks);
}
