/*
 * Runs the "apply lockdown" command for the kiosk and, from construction on, flips a stored
 * admin-mode flag whenever a matching local broadcast arrives. The settings storage is the only
 * shared state: execute only reads Lockdown Enabled to choose between starting and stopping the
 * floating-button service, while the receiver reads and rewrites Lockdown AdminMode.
 */
package net.quaritor.mobicontrol.lockdown.kiosk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.google.inject.Inject;

import net.quaritor.mobicontrol.logging.Logger;
import net.quaritor.mobicontrol.script.ApplyCommand;
import net.quaritor.mobicontrol.script.ScriptResult;
import net.quaritor.mobicontrol.settings.SectionName;
import net.quaritor.mobicontrol.settings.SettingValue;
import net.quaritor.mobicontrol.settings.SettingsStorage;

/**
 * apply lockdown: with the setting Lockdown Enabled the kiosk floating button is shown, without it
 * removed. A long click on the button toggles the kiosk's admin mode (Lockdown AdminMode).
 */
public class AfwKioskCommand implements ApplyCommand {
    /**
     * Action of the local broadcast that flips admin mode; only senders in this process that use
     * LocalBroadcastManager reach the receiver registered below.
     */
    public static final String TOGGLE_ADMIN_MODE = "lockdown.toggle.admin_mode";
    private static final SectionName ENABLED = SectionName.of("Lockdown", "Enabled");
    private static final SectionName ADMIN_MODE = SectionName.of("Lockdown", "AdminMode");

    private final Context context;
    private final SettingsStorage settingsStorage;
    private final Logger logger;

    @Inject
    public AfwKioskCommand(final Context context, final SettingsStorage settingsStorage, final Logger logger) {
        this.context = context;
        this.settingsStorage = settingsStorage;
        this.logger = logger;
        // Registered in the constructor, so the listener exists as soon as the command is created;
        // the kiosk module binds the command as a singleton, so one injector makes one receiver.
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(final Context context, final Intent intent) {
                // A missing value counts as false, so the first toggle stores 1 and logs "on", the
                // next stores 0 and logs "off".
                final boolean adminMode = !settingsStorage.getValue(ADMIN_MODE).getBoolean().or(false);
                settingsStorage.setValue(ADMIN_MODE, SettingValue.of(adminMode ? 1 : 0));
                logger.info("[AfwKioskCommand] - kiosk admin mode %s", adminMode ? "on" : "off");
            }
        }, new IntentFilter(TOGGLE_ADMIN_MODE));
    }

    @Override
    public ScriptResult execute(final String[] arguments) {
        final Intent button = new Intent(context, AfwKioskFloatingButtonService.class);
        // A missing Enabled value counts as false and stops the service; stopping a service that
        // is not running does nothing, and the arguments are never read.
        if (settingsStorage.getValue(ENABLED).getBoolean().or(false)) {
            logger.info("[AfwKioskCommand][execute] - showing the kiosk floating button");
            context.startService(button);
        } else {
            logger.info("[AfwKioskCommand][execute] - removing the kiosk floating button");
            context.stopService(button);
        }
        return ScriptResult.OK;
    }
}
