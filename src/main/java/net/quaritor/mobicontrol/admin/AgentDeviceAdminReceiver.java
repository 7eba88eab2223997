/*
 * Receives the system's device administrator callbacks and turns two of them, administrator
 * enabled and password changed, into named messages posted on the application's message bus.
 */
package net.quaritor.mobicontrol.admin;

import android.app.admin.DeviceAdminReceiver;
import android.content.Context;
import android.content.Intent;

import net.quaritor.mobicontrol.BaseApplication;
import net.quaritor.mobicontrol.messagebus.Message;
import net.quaritor.mobicontrol.messagebus.MessageBus;

/**
 * The agent's device administrator: the administrator events go to the message bus.
 */
public class AgentDeviceAdminReceiver extends DeviceAdminReceiver {
    @Override
    public void onEnabled(final Context context, final Intent intent) {
        // The system creates receivers, not Guice, so the bus is fetched from the application's
        // global injector on every callback.
        BaseApplication.getInjector().getInstance(MessageBus.class).post(Message.create("net.quaritor.mobicontrol.admin.onEnabled"));
    }

    @Override
    public void onPasswordChanged(final Context context, final Intent intent) {
        BaseApplication.getInjector().getInstance(MessageBus.class)
                .post(Message.create("net.quaritor.mobicontrol.DEVICE_ADMINISTRATOR_PASSWORD_SET"));
    }
}
