package com.obdator.engine;

import android.app.ActivityManager;
import android.content.Context;

import java.util.ArrayList;
import java.util.List;

/**
 * Watches the top activity and notifies the protection listeners when a master clear is started.
 *
 */
public final class ActivityWatcher {
	/**
	 * Shared by every caller; each access to the list locks on the list itself.
	 */
	private static ArrayList<ProtectionListener> listeners = new ArrayList<ProtectionListener>();
	
	/**
	 * Add a listener to warn when a master clear is detected.
	 */
	public static void addListener(ProtectionListener listener) {
		synchronized (listeners) {
			listeners.add(listener);
		}
	}

	/**
	 * Notify the protection listeners that a master clear was detected.
	 * Listeners that throw are removed.
	 * @param context
	 */
	protected static void notifyListeners(Context context) {
		synchronized (listeners) {
			for (int i = 0; i < listeners.size(); i++) {
				try {
					listeners.get(i).onMasterClear();
				} catch (Exception e) {
					Logger.debug("Bad active protection listener encountered", e);
					listeners.remove(i);
					// Step back so the listener that shifted into slot i after the removal is not
					// skipped.
					i--;
				}
			}
		}
	}
	
	/**
	 * Last top activity seen, so the master clear screen is reported once per visit rather than on
	 * every poll.
	 */
	private static String lastTopActivity = null;
	
	/**
	 * Detect the master clear (factory reset) screen becoming the top activity.
	 * @param context
	 * @return true if the master clear screen has just become the top activity, otherwise false
	 */
	protected static boolean detectMasterClear (Context context){
		String topActivity = getTopActivity(context);
		if (topActivity == null) {
			lastTopActivity = null;
			return false;
		}
		// equalsIgnoreCase returns false for a null lastTopActivity, so the first non-null result
		// always goes on to the check.
		if (topActivity.equalsIgnoreCase(lastTopActivity)) {
			return false;
		}
		lastTopActivity = topActivity;
		if (topActivity.equalsIgnoreCase("com.android.settings/com.android.settings.MasterClear")) {
			notifyListeners(context);
			return true;
		}
		return false;
	}

	/**
	 * Get the top activity of the most recent running task.
	 * @param context
	 * @return the flattened component name, or null if there is no running task
	 */
	
	private static String getTopActivity (Context context) {
		ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		// Asks for at most one task, the most recent.
		List<ActivityManager.RunningTaskInfo> rti = am.getRunningTasks(1);
		if (!rti.isEmpty()) {
			return rti.get(0).topActivity.flattenToString();
		} else {
			return null;
		}
	}
}
