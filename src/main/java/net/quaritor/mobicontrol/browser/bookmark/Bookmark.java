/*
 * Immutable pair of a bookmark name and its URL, as BaseBookmarkProvider builds it from settings;
 * either one may be an empty string.
 */
package net.quaritor.mobicontrol.browser.bookmark;

/**
 * A browser bookmark: a name and a URL.
 */
public class Bookmark {
    private final String name;
    private final String url;

    public Bookmark(final String name, final String url) {
        this.name = name;
        this.url = url;
    }

    public String getName() {
        return name;
    }

    public String getUrl() {
        return url;
    }
}
