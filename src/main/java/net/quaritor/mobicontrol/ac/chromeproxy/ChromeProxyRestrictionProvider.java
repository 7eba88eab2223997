/*
 * Turns the ChromeProxy settings section into Chrome proxy restrictions. getProxyConfig reads
 * mode, server, PAC URL and bypass list from SettingsStorage into a ProxyConfig, or uses
 * ProxyConfig.DIRECT when the section is empty. getRestrictions converts that result to a Bundle.
 * clearProxy deletes the whole section, so later reads fall back to DIRECT.
 */
package net.quaritor.mobicontrol.ac.chromeproxy;

import android.os.Bundle;

import com.google.inject.Inject;

import net.quaritor.mobicontrol.chrome.RestrictionProvider;
import net.quaritor.mobicontrol.settings.SectionName;
import net.quaritor.mobicontrol.settings.SettingsStorage;

/**
 * Provides restrictions related to chrome proxy settings.
 *
 */
public class ChromeProxyRestrictionProvider implements RestrictionProvider {
	//setting keys
	private static final String FEATURE_NAME = "ChromeProxy";
	/**
	 * Keys within the ChromeProxy section; the mode is stored as the integer value of a ProxyMode.
	 */
	private static final SectionName PROXY_MODE_SETTING = SectionName.of(FEATURE_NAME, "ProxyMode");
	private static final SectionName PROXY_SERVER_SETTING = SectionName.of(FEATURE_NAME, "ProxyServer");
	private static final SectionName PAC_URL_SETTING = SectionName.of(FEATURE_NAME, "ProxyPacUrl");
	private static final SectionName BYPASS_LIST_SETTING = SectionName.of(FEATURE_NAME, "ProxyBypassList");

	private final SettingsStorage settings;
	
	/**
	 * Called by guice.
	 */
	@Inject
	public ChromeProxyRestrictionProvider(final SettingsStorage settings) {
		this.settings = settings;
	}

	/**
	 * @return return any proxy configuration that was stored in the policy.
	 */
	public ProxyConfig getProxyConfig() {
		final ProxyConfig config;
		// An empty section means no proxy policy is stored, so DIRECT is used without reading the
		// individual keys.
		if (this.settings.getSection(FEATURE_NAME).size() > 0) {
			// A missing mode defaults to DIRECT's value 0, and fromValue maps unknown integers to
			// DIRECT too; a stored 3 becomes FIXED_SERVERS.
			ProxyMode proxyMode = ProxyMode.fromValue(this.settings.getValue(PROXY_MODE_SETTING).getInteger()
					.or(ProxyMode.DIRECT.getValue()));
			
			// Missing strings become null; toBundle copies only the server or PAC URL that the
			// mode needs.
			final String server = this.settings.getValue(PROXY_SERVER_SETTING).getString().orNull();
			final String pacUrl = this.settings.getValue(PAC_URL_SETTING).getString().orNull();
			final String bypassList = this.settings.getValue(BYPASS_LIST_SETTING).getString().orNull();
			
			config = new ProxyConfig(proxyMode, server, pacUrl, bypassList);
		} else {
			config = ProxyConfig.DIRECT;
		}
		
		return config;
	}
	
	@Override
	public Bundle getRestrictions() {
		return getProxyConfig().toBundle();
	}
	
	@Override
	public Bundle getDefaultRestrictions() {
		return ProxyConfig.DIRECT.toBundle();
	}
	
	/**
	 * Remove current proxy settings.
	 */
	public void clearProxy() {
		this.settings.deleteSection(FEATURE_NAME);
	}
}
