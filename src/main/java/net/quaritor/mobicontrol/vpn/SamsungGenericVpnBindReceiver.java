/*
 * Broadcast receiver that forwards the Samsung MDM VPN bind-result broadcast onto the app's
 * message bus, carrying the intent's extras. Every other action is only logged.
 */
package net.quaritor.mobicontrol.vpn;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.google.inject.Inject;

import net.quaritor.mobicontrol.BaseApplication;
import net.quaritor.mobicontrol.logging.Logger;
import net.quaritor.mobicontrol.messagebus.Message;
import net.quaritor.mobicontrol.messagebus.MessageBus;

public class SamsungGenericVpnBindReceiver extends BroadcastReceiver {
    @Inject
    private Logger logger;
    private static final String ACTION_BIND_RESULT = "com.samsung.android.mdm.VPN_BIND_RESULT";
    @Inject
    private MessageBus messageBus;

    @Override
    public void onReceive(final Context context, final Intent intent) {
        // Android creates broadcast receivers itself, so the fields are injected on each delivery
        // before they are used.
        BaseApplication.getInjector().injectMembers(this);
        logger.debug("[KnoxContainerReceiver][onReceive] - begin - intent: %s", intent.toUri(0));

        // With no extras, an empty Bundle is sent, so message consumers never receive a null
        // payload.
        Bundle bundle = intent.getExtras() == null ? new Bundle() : intent.getExtras();

        // The action is matched without regard to case. A null action fails the match and sends
        // nothing.
        if (ACTION_BIND_RESULT.equalsIgnoreCase(intent.getAction())) {
            messageBus.sendMessage(Message.create("net.quaritor.mobicontrol.vpn.VPN_BIND_RESULT", "", bundle));
        }

        logger.debug("[KnoxContainerReceiver][onReceive] - end");
    }
}
