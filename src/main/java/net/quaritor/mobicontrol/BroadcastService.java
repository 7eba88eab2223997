/*
 * Takes a broadcast intent that arrives wrapped in the "broadcast_message" extra, looks up its
 * action in a fixed table, and posts a bus message to the mapped destination. The posted message
 * carries the original intent in a bundle. Members are injected at the start of each call, then
 * four early returns drop input that cannot be routed: a null intent, a missing wrapped intent, or
 * an unmapped action.
 */
package net.quaritor.mobicontrol;

import android.app.IntentService;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.os.Bundle;

import com.google.inject.Inject;

import java.util.HashMap;
import java.util.Map;

import net.quaritor.mobicontrol.logging.Logger;
import net.quaritor.mobicontrol.messagebus.Message;
import net.quaritor.mobicontrol.messagebus.MessageBus;

public class BroadcastService extends IntentService {
	public static final String DATA_CLASS_NAME = "className";
	/**
	 * The same key is used to read the wrapped intent and to store it in the posted bundle, so
	 * receivers read it back under this name.
	 */
	public static final String DATA_INTENT = "broadcast_message";
	/**
	 * Maps to itself in the table, and it is the one action kept out of the info log.
	 */
	public static final String SIG_STR = "android.intent.action.SIG_STR";

	/**
	 * Any action absent from this table is logged as an error and dropped. Some actions share a
	 * destination: PACKAGE_REPLACED and PACKAGE_ADDED both post PACKAGE_INSTALLED, and
	 * POWER_CONNECTED and POWER_DISCONNECTED both post CHARGER_UNPLUGGED.
	 */
	private static final Map<String, String> SYSTEM_BROADCASTS_MAPPING = new HashMap<String, String>() {{
		put(Intent.ACTION_BOOT_COMPLETED, "net.quaritor.mobicontrol.BroadcastReceiver.BOOT_COMPLETE");

		put(Intent.ACTION_MEDIA_MOUNTED, "net.quaritor.mobicontrol.BroadcastReceiver.MEDIA_MOUNTED");

		put(Intent.ACTION_MEDIA_UNMOUNTED, "net.quaritor.mobicontrol.BroadcastReceiver.MEDIA_UNMOUNTED");

		put(Intent.ACTION_MEDIA_SCANNER_FINISHED, "net.quaritor.mobicontrol.BroadcastReceiver.MEDIA_SCAN_COMPLETED");

		//network change messages
		put(ConnectivityManager.CONNECTIVITY_ACTION, "net.quaritor.mobicontrol.BroadcastReceiver.NETWORK_CHANGED");

		put(WifiManager.RSSI_CHANGED_ACTION, "net.quaritor.mobicontrol.BroadcastReceiver.NETWORK_RSSI_CHANGED");

		put(Intent.ACTION_PACKAGE_REPLACED, "net.quaritor.mobicontrol.BroadcastReceiver.PACKAGE_INSTALLED");
		put(Intent.ACTION_PACKAGE_ADDED, "net.quaritor.mobicontrol.BroadcastReceiver.PACKAGE_INSTALLED");
		put(Intent.ACTION_PACKAGE_REMOVED, "Messages.Destinations.BROADCAST_PACKAGE_UNINSTALLED");
		put(Intent.ACTION_PACKAGE_CHANGED, "Messages.Destinations.BROADCAST_PACKAGE_CHANGED");
		
		put(Intent.ACTION_USER_PRESENT, "net.quaritor.mobicontrol.BroadcastReceiver.USER_PRESENT");

		put(WifiManager.WIFI_STATE_CHANGED_ACTION, "net.quaritor.mobicontrol.BroadcastReceiver.WIFI_STATE_CHANGED_ACTION");
		put(SIG_STR, SIG_STR);
		
		//Kyocera package verification action
		put("com.kyocera.action.PACKAGE_NEEDS_VERIFICATION", "net.quaritor.mobicontrol.action.PACKAGE_NEEDS_VERIFICATION");
		put(Intent.ACTION_POWER_CONNECTED,"net.quaritor.mobicontrol.CHARGER_UNPLUGGED");
		put(Intent.ACTION_POWER_DISCONNECTED,"net.quaritor.mobicontrol.CHARGER_UNPLUGGED");
		put("android.hardware.usb.action.USB_STATE","net.quaritor.mobicontrol.USB_UNPLUGGED");
	}};

	/**
	 * Filled by the injectMembers call in onHandleIntent, not when the service is constructed.
	 */
	@Inject
	private Logger logger;
	@Inject
	private MessageBus messageBus;

	public BroadcastService() {
		super("Processing service");
	}

	@Override
	protected void onHandleIntent(final Intent intent) {
		// Members are injected before the first log line. This requires the application state,
		// otherwise getInjector fails its assertion.
		BaseApplication.getInjector().injectMembers(this);

		if (intent == null) {
			logger.error("[BroadcastService][onHandleIntent] - Skipping null intent");
			return;
		}

		// An intent without the wrapped broadcast is logged at debug level only and ignored.
		Intent contextIntent = intent.getParcelableExtra(DATA_INTENT);
		if (contextIntent == null) {
			logger.debug("[BroadcastService][onHandleIntent] - Skipping intent: %s", intent);
			return;
		}

		final String action = contextIntent.getAction();
		// Uses the action of the inner intent, not the outer one.
		String mapping = SYSTEM_BROADCASTS_MAPPING.get(action);
		if (mapping == null) {
			logger.error("[BroadcastService][onHandleIntent] - action [%s] " +
					"doesn't have appropriate processor mapping. Intent[%s] ContextIntent[%s]",
					action,
					intent, contextIntent);
			return;
		}

		// Every other mapped action is logged at info level with the inner intent.
		if (!contextIntent.getAction().equals(SIG_STR)) {
			logger.info("[BroadcastService] Broadcast message received [%s] ContextIntent[%s]",
					contextIntent.getAction(),
					contextIntent);
		}

		Bundle bundle = new Bundle();
		bundle.putParcelable(DATA_INTENT, contextIntent);

		// The destination comes from the table, the second argument is null, and the bundle holds
		// the inner intent.
		messageBus.post(Message.create(mapping, null, bundle));
	}
}
