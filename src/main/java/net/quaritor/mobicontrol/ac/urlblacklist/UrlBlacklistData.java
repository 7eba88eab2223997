/*
 * Holds a URL blacklist and whitelist as read-only views. The constructor wraps the given
 * collections and each getter wraps them again, so callers cannot modify the lists through this
 * object.
 */
package net.quaritor.mobicontrol.ac.urlblacklist;

import java.util.Collection;
import java.util.Collections;

/**
 * Data class to hold a black and white lists of URLs.
 */
public class UrlBlacklistData {
	
	private final Collection<String> blacklist;
	private final Collection<String> whitelist;
	
	public UrlBlacklistData(final Collection<String> blacklist, final Collection<String> whitelist) {
		this.blacklist = Collections.unmodifiableCollection(blacklist);
		this.whitelist = Collections.unmodifiableCollection(whitelist);
	}
	
	public Collection<String> getBlacklist() {
		return Collections.unmodifiableCollection(this.blacklist);
	}
	
	public Collection<String> getWhitelist() {
		return Collections.unmodifiableCollection(this.whitelist);
	}
}
