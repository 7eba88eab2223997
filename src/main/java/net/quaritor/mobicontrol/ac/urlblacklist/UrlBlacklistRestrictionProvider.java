/*
 * Reads URL blacklist and whitelist entries from the UrlBlacklist settings section and turns them
 * into Chrome's URLBlacklist and URLWhitelist restrictions. Each list is stored as a count key
 * plus indexed entry keys. readUrlList collects them, getBlacklistData pairs them into
 * UrlBlacklistData, and getRestrictions serialises each list to a JSON array with Gson. An empty
 * section yields null data, and both keys fall back to []. clearBlacklist deletes the section,
 * which triggers that fallback.
 */
package net.quaritor.mobicontrol.ac.urlblacklist;

import android.os.Bundle;

import com.google.gson.Gson;
import com.google.common.base.Optional;
import com.google.inject.Inject;

import java.util.ArrayList;
import java.util.Collection;

import net.quaritor.mobicontrol.chrome.RestrictionProvider;
import net.quaritor.mobicontrol.settings.SectionName;
import net.quaritor.mobicontrol.settings.SettingsStorage;

import org.jetbrains.annotations.Nullable;

/**
 * Restriction provider for the URL black and white lists.
 * 
 */
public class UrlBlacklistRestrictionProvider implements RestrictionProvider {
	
	// Default value should be used when blacklist is empty.
	static final String EMPTY_LIST = "[]";
	
	/**
	 * Bundle keys for the two lists; getRestrictions and getDefaultRestrictions fill both.
	 */
	static final String BLACKLIST_KEY = "URLBlacklist";
	
	static final String WHITELIST_KEY = "URLWhitelist";
	
	private static final String FEATURE_KEY = "UrlBlacklist";
	/**
	 * Count keys say how many entries to read; Black and White are base names that forIndex turns
	 * into one key per entry.
	 */
	private static final SectionName BLACK_COUNT = SectionName.of(FEATURE_KEY, "BlackCount");
	private static final SectionName WHITE_COUNT = SectionName.of(FEATURE_KEY, "WhiteCount");
	private static final SectionName BLACK_ENTRY = SectionName.of(FEATURE_KEY, "Black");
	private static final SectionName WHITE_ENTRY = SectionName.of(FEATURE_KEY, "White");
	
	private final SettingsStorage settingsStore;
	
	/**
	 * Called by guice.
	 */
	@Inject
	public UrlBlacklistRestrictionProvider(final SettingsStorage settingsStore) {
		this.settingsStore = settingsStore;
	}
	
	/**
	 * @return Blacklist data restrictions.
	 */
	@Nullable
	public UrlBlacklistData getBlacklistData() {
		// Null rather than empty data signals that nothing is stored, and getRestrictions maps it
		// to the [] defaults.
		if (this.settingsStore.getSection(FEATURE_KEY).size() > 0) {
			final Collection<String> blacklist = readUrlList(BLACK_COUNT, BLACK_ENTRY);
			final Collection<String> whitelist = readUrlList(WHITE_COUNT, WHITE_ENTRY);
			return new UrlBlacklistData(blacklist, whitelist);
		} else {
			return null;
		}
	}
	
	private Collection<String> readUrlList(final SectionName countSection, final SectionName entrySection) {
		// A missing count reads as 0 and gives an empty list. Entries missing at an index are
		// skipped, so with BlackCount 3 and index 1 absent the list holds two URLs.
		final int count = this.settingsStore.getValue(countSection).getInteger().or(0);
		final Collection<String> urlList = new ArrayList<>();
		for (int i = 0; i < count; i++) {
			final Optional<String> url = this.settingsStore.getValue(entrySection.forIndex(i)).getString();
			if (url.isPresent()) {
				urlList.add(url.get());
			}
		}
		return urlList;
	}
	
	@Override
	public Bundle getRestrictions() {
		final UrlBlacklistData data = getBlacklistData();
		String blacklist = UrlBlacklistRestrictionProvider.EMPTY_LIST;
		String whitelist = UrlBlacklistRestrictionProvider.EMPTY_LIST;
		if (data != null) {
			final Gson gson = new Gson();
			// Gson writes each collection as a JSON string array, for example ["a.com","b.com"].
			blacklist = gson.toJson(data.getBlacklist());
			whitelist = gson.toJson(data.getWhitelist());
		}
		
		final Bundle variables = new Bundle();
		variables.putString(UrlBlacklistRestrictionProvider.BLACKLIST_KEY, blacklist);
		variables.putString(UrlBlacklistRestrictionProvider.WHITELIST_KEY, whitelist);
		return variables;
	}
	
	@Override
	public Bundle getDefaultRestrictions() {
		final Bundle variables = new Bundle();
		
		variables.putString(BLACKLIST_KEY, EMPTY_LIST);
		variables.putString(WHITELIST_KEY, EMPTY_LIST);
		
		return variables;
	}
	
	/**
	 * Remove current blacklist.
	 */
	public void clearBlacklist() {
		this.settingsStore.deleteSection(FEATURE_KEY);
	}
}
