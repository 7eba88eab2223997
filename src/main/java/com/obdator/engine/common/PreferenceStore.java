package com.obdator.engine.common;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Class to encapsulate the app's default shared preferences
 */
public final class PreferenceStore {

	/**
	 * List of default integer preferences
	 */
	private static final Map<String, Integer> defaultInts = Collections.unmodifiableMap(new HashMap<String, Integer>() {
        // The anonymous subclass of the serializable HashMap needs its own serialVersionUID. An
        // empty map makes every int default 0.
        private static final long serialVersionUID = 1L;
	});

	/**
	 * List of default long preferences
	 */
	private static final Map<String, Long> defaultLongs = Collections.unmodifiableMap(new HashMap<String, Long>() {
        // Empty, so every long default is 0. This includes PREF_INIT_OPTION_INIT, which
        // EngineManager reads as "no saved time".
        private static final long serialVersionUID = 1L;
	});

	/**
	 * List of default string preferences
	 */
	private static final Map<String, String> defaultStrings = Collections.unmodifiableMap(new HashMap<String, String>() {
        private static final long serialVersionUID = 1L;
		{
			// Unlisted string keys default to "", and this key defaults to "1".
			put("PREF_DEFINITIONS_FILE_VERSION", "1");
		}
	});

	/**
     * Boolean preferences whose default value is true
     */
    private static final Set<String> defaultBooleanKeys = Collections.unmodifiableSet(new HashSet<String>() {
        private static final long serialVersionUID = 1L;
        {
			// Only these keys default to true in the two-argument getBoolean. Every other key,
			// including the PREFCC_ init option keys, defaults to false.
			add("PREF_LOST_DEVICE_WATCH_SIMCARD");
			add("PREF_ACTIVE_PROTECTION_MASTER_SWITCH");
			add("PREF_USE_CLOUD_BASED_SCANNING");
		}
    });

	/**
	 * Cached default shared preferences
	 */
	private static SharedPreferences prefs = null;

	/**
	 * Loads the preferences if they are not loaded yet
	 * @param context Current context
	 */
	private static void initPrefs(Context context) {
        // The first non-null context wins, and later contexts are ignored. Using the application
        // context keeps the cached prefs from holding an Activity.
        if (context != null && prefs == null) {
        	prefs = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
        }
	}

	private static boolean isDefaultTrue(String prefKey) {
		return defaultBooleanKeys.contains(prefKey);
	}

	private static int defaultInt(String prefKey) {
		Integer val = defaultInts.get(prefKey);
		if (val != null)
			return val.intValue();
		return 0;
	}

	private static long defaultLong(String prefKey) {
		Long val = defaultLongs.get(prefKey);
		if (val != null)
			return val.longValue();
		return 0;
	}

	private static String defaultString(String prefKey) {
		String val = defaultStrings.get(prefKey);
		if (val != null)
			return val;
		return "";
	}

	/**
	 * Obtain an application preference value
	 * @param context  Current context
	 * @param prefKey  Preference key
	 * @param defValue Default value if preference not available
	 * @return Preference value
	 */
	public static boolean getBoolean(Context context, String prefKey, boolean defValue) {
		// Any failure returns defValue instead of throwing. With a null context before the first
		// load, prefs stays null and the NPE is swallowed.
		boolean val = defValue;
		try {
	        initPrefs(context);
	        val = prefs.getBoolean(prefKey, defValue);
        } catch (Exception ex) {
        }
        return val;
    }

	public static boolean getBoolean(Context context, String prefKey) {
		// The default comes from defaultBooleanKeys, so a missing key reads true only for the keys
		// listed there.
		return getBoolean(context, prefKey, isDefaultTrue(prefKey));
	}

	/**
	 * Set an application preference value
	 * @param context Current context
	 * @param prefKey Preference key
	 * @param value   New value for preference
	 */
	public static void setBoolean(Context context, String prefKey, boolean value) {
        // Setters do not catch. A null context before the first load leaves prefs null and throws.
        initPrefs(context);
        // commit() writes synchronously and blocks, so the value is persisted before this returns.
        prefs.edit().putBoolean(prefKey, value).commit();
    }

	/**
	 * Obtain an application preference value
	 * @param context  Current context
	 * @param prefKey  Preference key
	 * @param defValue Default value if preference not available
	 * @return Preference value
	 */
	public static int getInt(Context context, String prefKey, int defValue) {
		int val = defValue;
		try {
	        initPrefs(context);
	        val = prefs.getInt(prefKey, defValue);
        } catch (Exception ex) {
        }
        return val;
	}

	public static int getInt(Context context, String prefKey) {
		// A key missing from defaultInts falls back to 0.
		return getInt(context, prefKey, defaultInt(prefKey));
	}

	/**
	 * Set an application preference value
	 * @param context Current context
	 * @param prefKey Preference key
	 * @param value   New value for preference
	 */
	public static void setInt(Context context, String prefKey, int value) {
        initPrefs(context);
        prefs.edit().putInt(prefKey, value).commit();
    }

	/**
	 * Obtain an application preference value
	 * @param context  Current context
	 * @param prefKey  Preference key
	 * @param defValue Default value if preference not available
	 * @return Preference value
	 */
	public static long getLong(Context context, String prefKey, long defValue) {
		long val = defValue;
		try {
	        initPrefs(context);
	        val = prefs.getLong(prefKey, defValue);
        } catch (Exception ex) {
        }
        return val;
	}

	public static long getLong(Context context, String prefKey) {
		// A key missing from defaultLongs falls back to 0.
		return getLong(context, prefKey, defaultLong(prefKey));
	}

	/**
	 * Set an application preference value
	 * @param context Current context
	 * @param prefKey Preference key
	 * @param value   New value for preference
	 */
	public static void setLong(Context context, String prefKey, long value) {
        initPrefs(context);
        prefs.edit().putLong(prefKey, value).commit();
    }

	/**
	 * Obtain an application preference value
	 * @param context  Current context
	 * @param prefKey  Preference key
	 * @param defValue Default value if preference not available
	 * @return Preference value
	 */
	public static String getString(Context context, String prefKey, String defValue) {
		String val = defValue;
		try {
	        initPrefs(context);
	        val = prefs.getString(prefKey, defValue);
        } catch (Exception ex) {
        }
        return val;
	}

	public static String getString(Context context, String prefKey) {
		// A key missing from defaultStrings falls back to "", never null.
		return getString(context, prefKey, defaultString(prefKey));
	}

	/**
	 * Set an application preference value
	 * @param context Current context
	 * @param prefKey Preference key
	 * @param value   New value for preference
	 */
	public static void setString(Context context, String prefKey, String value) {
        initPrefs(context);
        prefs.edit().putString(prefKey, value).commit();
    }

	/**
	 * Remove a preference from the store
	 * @param context Current context
	 * @param prefKey Preference key
	 */
	public static void remove(Context context, String prefKey) {
        initPrefs(context);
        // Removing the key makes later reads return the default again, which for a listed boolean
        // key is true, not false.
        prefs.edit().remove(prefKey).commit();
	}
}
