/*
 * Builds the Chrome managed-bookmarks restriction as a JSON array string under the key
 * ManagedBookmarks, and filters bookmark lists by the same rule. Both the builder and the filter
 * escape each bookmark's URL and name through RestrictionStorage. Each keeps only bookmarks where
 * both escaped values are non-empty by StringUtils.isEmpty. getRestrictions wraps the built string
 * in a Bundle, while getDefaultRestrictions supplies an empty array.
 */
package net.quaritor.mobicontrol.ac.bookmarks;

import android.os.Bundle;

import com.google.inject.Inject;

import java.util.List;

import net.quaritor.mobicontrol.chrome.RestrictionProvider;
import net.quaritor.mobicontrol.logging.Logger;
import net.quaritor.mobicontrol.storage.RestrictionStorage;
import net.quaritor.mobicontrol.settings.SettingsStorage;
import net.quaritor.mobicontrol.util.StringUtils;
import net.quaritor.mobicontrol.util.functional.collection.ListOptional;
import net.quaritor.mobicontrol.util.functional.function.Filter;
import net.quaritor.mobicontrol.browser.bookmark.BaseBookmarkProvider;
import net.quaritor.mobicontrol.browser.bookmark.Bookmark;

/**
 * Restriction provider for Chrome managed bookmarks, to provide details to the manager as necessary.
 */
public class BookmarksRestrictionProvider extends BaseBookmarkProvider implements RestrictionProvider {

    // Default value used when there are no bookmarks.
    static final String EMPTY_LIST = "[]";

    /**
     * Bundle key for Chrome's managed bookmarks; both getRestrictions and getDefaultRestrictions
     * write their value under it.
     */
    static final String BOOKMARKS_KEY = "ManagedBookmarks";

    private final RestrictionStorage restrictionStorage;
    private final Logger logger;


    /**
     * Called by guice.
     *
     * @param settingsStorage Common agent settings storage.
     */
    @Inject
    public BookmarksRestrictionProvider(final SettingsStorage settingsStorage,
                                        final Logger logger,
                                        final RestrictionStorage restrictionStorage) {
        super(settingsStorage, logger);
        this.restrictionStorage = restrictionStorage;
        this.logger = logger;
    }

    @Override
    public Bundle getRestrictions() {
        final Bundle variables = new Bundle();
        variables.putString(BOOKMARKS_KEY, buildBookmarksJson());
        return variables;
    }

    @Override
    public Bundle getDefaultRestrictions() {
        final Bundle variables = new Bundle();

        variables.putString(BOOKMARKS_KEY, EMPTY_LIST);

        return variables;
    }

    /**
     * Keeps only bookmarks whose escaped name and URL are both non-empty; the escaped strings
     * decide inclusion only and are not stored back into the bookmarks.
     */
    public List<Bookmark> filterBookmarks(final List<Bookmark> bookmarks) {
        return ListOptional.of(bookmarks).filter(new Filter<Boolean, Bookmark>() {
            @Override
            public Boolean filter(Bookmark bookmark) {
				String url = restrictionStorage.escape(bookmark.getUrl().toString());
				String name = restrictionStorage.escape(bookmark.getName());
                return (!StringUtils.isEmpty(name) && !StringUtils.isEmpty(url));
            }
        }).toList();
    }

    @net.quaritor.mobicontrol.annotation.Deprecated
    String buildBookmarksJson() {
        // Each kept bookmark appends {"name":"...", "url":"..."} followed by a comma, with name
        // and URL already escaped.
        final StringBuilder result = new StringBuilder("[");

        for (final Bookmark bookmark : getBookmarks()) {
			String url = restrictionStorage.escape(bookmark.getUrl().toString());
			String name = restrictionStorage.escape(bookmark.getName());
            if (!StringUtils.isEmpty(name) && !StringUtils.isEmpty(url)) {
                result.append('{')
                        .append("\"name\":\"").append(name).append('\"')
                        .append(", ")
                        .append("\"url\":\"").append(url).append('"')
                        .append("},");
            }
        }

        // The builder still equals "[" only when no bookmark was kept. Otherwise its last
        // character is a trailing comma, so two bookmarks A and B give [{A},{B}, which is trimmed
        // by one character and closed as [{A},{B}]. With none kept the result is [].
        if (!result.toString().equals("[")) {
            result.setLength(result.length() - 1);
        }

        result.append(']');

        logger.debug("[AfwChromeRestrictionsStorage][putBookmarks] Managed Bookmarks: %s", result);
        return result.toString();
    }
}
