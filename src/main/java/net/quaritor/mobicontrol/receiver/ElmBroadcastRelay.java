/*
 * Relays every broadcast it receives onto the message bus as a message with the intent's action
 * and extras.
 */
package net.quaritor.mobicontrol.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import javax.inject.Inject;

import net.quaritor.mobicontrol.BaseApplication;
import net.quaritor.mobicontrol.logging.Logger;
import net.quaritor.mobicontrol.messagebus.Message;
import net.quaritor.mobicontrol.messagebus.MessageBus;

public class ElmBroadcastRelay extends BroadcastReceiver {

	@Inject
	private Logger logger;

	@Inject
	private MessageBus messageBus;

	@Override
	public void onReceive(Context context, Intent intent) {
		// The platform creates receivers, not Guice, so fields are injected on every delivery
		// before logger and messageBus are touched.
		BaseApplication.getInjector().injectMembers(this);
		logger.debug("[ElmBroadcastRelay][onReceive] Received intent: %s", intent.toUri(0));

		Message message = Message.create(intent.getAction(), null, intent.getExtras());
		messageBus.sendMessage(message);
	}
}
