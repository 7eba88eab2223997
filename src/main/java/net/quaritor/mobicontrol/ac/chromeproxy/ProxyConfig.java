/*
 * Holds one Chrome proxy configuration and converts it into the managed-configuration Bundle
 * Chrome reads. The mode key is always written. The server is written only for FIXED_SERVERS and
 * the PAC URL only for PAC_SCRIPT. The bypass list is written unless StringUtils.isEmpty reports
 * it empty.
 */
package net.quaritor.mobicontrol.ac.chromeproxy;

import android.os.Bundle;

import net.quaritor.mobicontrol.util.StringUtils;

/**
 * Data class containing relevant Chrome proxy settings.
 */
public class ProxyConfig {
	private static final String PROXY_MODE_KEY = "ProxyMode";
	private static final String PROXY_SERVER_KEY = "ProxyServer";
	private static final String PROXY_PAC_URL_KEY = "ProxyPacUrl";
	private static final String PROXY_BYPASS_LIST_KEY = "ProxyBypassList";
	
	/**
	 * Default with no proxy; its empty strings mean toBundle writes only ProxyMode set to direct.
	 */
	public static final ProxyConfig DIRECT = new ProxyConfig(ProxyMode.DIRECT, "", "", "");
	
	private final ProxyMode mode;
	private final String server;
	private final String pacUrl;
	private final String bypassList;
	
	/**
	 * Constructor for all params.
	 */
	public ProxyConfig(final ProxyMode mode, final String server, final String pacUrl, final String bypassList) {
		this.mode = mode;
		this.server = server;
		this.pacUrl = pacUrl;
		this.bypassList = bypassList;
	}
	
	/**
	 * Convert to managed configuration bundle.
	 */
	public Bundle toBundle() {
		final Bundle bundle = new Bundle();
		bundle.putString(PROXY_MODE_KEY, this.mode.getChromeKey());
		// Example: mode PAC_SCRIPT with both server and pacUrl set yields ProxyMode=pac_script
		// plus ProxyPacUrl, and the server value is dropped.
		if (this.mode == ProxyMode.FIXED_SERVERS) {
			bundle.putString(PROXY_SERVER_KEY, this.server);
		} else if (this.mode == ProxyMode.PAC_SCRIPT) {
			bundle.putString(PROXY_PAC_URL_KEY, this.pacUrl);
		}
		if (!StringUtils.isEmpty(this.bypassList)) {
			bundle.putString(PROXY_BYPASS_LIST_KEY, this.bypassList);
		}
		return bundle;
	}
	
	@Override
	public String toString() {
		return "AfwChromeProxyConfig{" + "mode=" + this.mode + ", server='" + this.server + '\'' + ", pacUrl='" + this.pacUrl + '\'' + ", bypassList='"
				+ this.bypassList + '\'' + '}';
	}
}
