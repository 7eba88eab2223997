/*
 * Acts as the bookmark handler for Chrome managed bookmarks by delegating to a
 * ChromeRestrictionManager and a BookmarksRestrictionProvider. Applying hands the provider to the
 * manager. Reading first syncs the manager and then lets the provider filter the list passed in.
 */
package net.quaritor.mobicontrol.ac.bookmarks;

import com.google.inject.Inject;

import java.util.List;

import net.quaritor.mobicontrol.chrome.ChromeRestrictionManager;
import net.quaritor.mobicontrol.browser.bookmark.BookmarkHandler;
import net.quaritor.mobicontrol.browser.bookmark.Bookmark;

/**
 * Bookmark handler for Chrome managed bookmarks.
 */
public class BookmarksPolicy implements BookmarkHandler {

    @net.quaritor.mobicontrol.annotation.Deprecated
    static final String BOOKMARKS_KEY = "ManagedBookmarks";

    private final ChromeRestrictionManager manager;
    private final BookmarksRestrictionProvider provider;

    /**
     * Called by guice.
     */
    @Inject
    public BookmarksPolicy(final ChromeRestrictionManager manager,
                           final BookmarksRestrictionProvider provider) {
        this.manager = manager;
        this.provider = provider;
    }

    @Override
    public void applyBookmarks(final List<Bookmark> entries) {
        manager.apply(provider);
    }

    @Override
    public List<Bookmark> getBookmarks(final List<Bookmark> existingBookmarks) {
        // Sync runs before filtering, so the manager is brought up to date each time bookmarks are
        // read.
        this.manager.sync();
        return provider.filterBookmarks(existingBookmarks);
    }
}
