/*
 * Maps each proxy mode between the integer stored in agent settings and the string Chrome expects
 * in its managed configuration.
 */
package net.quaritor.mobicontrol.ac.chromeproxy;

/**
 * Proxy configuration modes.
 * Mapping between agent proxy setting values and Chrome managed configuration strings.
 */
public enum ProxyMode {
	DIRECT("direct", 0),
	AUTO_DETECT("auto_detect", 1),
	PAC_SCRIPT("pac_script", 2),
	FIXED_SERVERS("fixed_servers", 3),
	SYSTEM("system", 4);

	private final String chromeKey;
	private final int value;

	ProxyMode(String chromeKey, int value) {
		this.chromeKey = chromeKey;
		this.value = value;
	}

	public String getChromeKey() {
		return this.chromeKey;
	}

	public int getValue() {
		return this.value;
	}

	/**
	 * Linear search over all modes; any integer without a match, such as 7 or -1, yields DIRECT
	 * rather than an error.
	 */
	public static ProxyMode fromValue(int value) {
		for (ProxyMode proxyMode : ProxyMode.values()) {
			if (proxyMode.getValue() == value) {
				return proxyMode;
			}
		}
		return ProxyMode.DIRECT;
	}
}
