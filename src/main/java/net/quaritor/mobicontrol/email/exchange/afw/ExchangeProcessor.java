/*
 * Connects the management server's Exchange settings and the message bus to whichever e-mail
 * policy is bound. Apply and wipe each rebuild the configuration map from settings storage through
 * readConfigs, so they see the settings as stored at that moment. The pending-action path takes
 * two steps: execute posts the action's stored message, and onPendingAction, which the bus calls
 * for the pending EAS apply message, re-posts its extras and may launch Gmail.
 */
package net.quaritor.mobicontrol.email.exchange.afw;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.google.inject.Inject;

import java.util.LinkedHashMap;
import java.util.Map;

import net.quaritor.mobicontrol.configuration.ConfigurationException;
import net.quaritor.mobicontrol.email.EmailConfig;
import net.quaritor.mobicontrol.email.EmailPolicy;
import net.quaritor.mobicontrol.email.exchange.configuration.AfwExchangeAccount;
import net.quaritor.mobicontrol.logging.Logger;
import net.quaritor.mobicontrol.messagebus.EventFilter;
import net.quaritor.mobicontrol.messagebus.EventTriggers;
import net.quaritor.mobicontrol.messagebus.Managed;
import net.quaritor.mobicontrol.messagebus.Message;
import net.quaritor.mobicontrol.messagebus.MessageBus;
import net.quaritor.mobicontrol.pendingaction.PendingAction;
import net.quaritor.mobicontrol.pendingaction.PendingActionWorker;
import net.quaritor.mobicontrol.script.ApplyCommand;
import net.quaritor.mobicontrol.script.ScriptResult;
import net.quaritor.mobicontrol.settings.SectionName;
import net.quaritor.mobicontrol.settings.SettingsSection;
import net.quaritor.mobicontrol.settings.SettingsStorage;

/**
 * apply eas: hands the Exchange account the management server configured (settings section EAS)
 * to the profile's e-mail policy, with the section's digest as its policy hash and the hash stored
 * under XEAS when it was last applied. A pending e-mail action taken up by the user posts its
 * message; that message hands the account to the policies again (eas.Processor,
 * apply_configuration, the account under "settings") and may launch Gmail. The agent's wipe wipes
 * the accounts.
 */
@Managed
public class ExchangeProcessor implements ApplyCommand, PendingActionWorker {
    private static final String SECTION = "EAS";

    private final Context context;
    private final SettingsStorage settingsStorage;
    private final EmailPolicy policy;
    private final MessageBus messageBus;
    private final Logger logger;

    @Inject
    public ExchangeProcessor(final Context context, final SettingsStorage settingsStorage, final EmailPolicy policy,
                             final MessageBus messageBus, final Logger logger) {
        this.context = context;
        this.settingsStorage = settingsStorage;
        this.policy = policy;
        this.messageBus = messageBus;
        this.logger = logger;
    }

    /**
     * The arguments are not read; success only means the policy accepted the map, which is empty
     * when the EAS section has no values.
     */
    @Override
    public ScriptResult execute(final String[] arguments) {
        try {
            policy.applyPolicy(readConfigs());
            return ScriptResult.OK;
        } catch (final ConfigurationException e) {
            // A failed apply is logged with the feature the exception names and turned into FAILED
            // instead of propagating.
            logger.error(e, "[ExchangeProcessor][execute] - %s not applied", e.getFeature());
            return ScriptResult.FAILED;
        }
    }

    @Override
    public void execute(final PendingAction action) {
        // Does nothing but post the action's stored message to the bus.
        messageBus.post(action.getMessage());
    }

    @EventTriggers(@EventFilter(value = "net.quaritor.mobicontrol.policy.messagebus.pending.EAS", action = "apply"))
    public void onPendingAction(final Message message) {
        // The extras are forwarded unchanged, so whatever the pending action carried reaches the
        // processor destination as it is.
        messageBus.post(Message.create("net.quaritor.mobicontrol.eas.Processor", "apply_configuration", message.getExtras()));
        // Gmail is launched only when the notify extra equals LAUNCH_GMAIL_ACTION; a missing extra
        // gives null and never matches.
        if (GmailExchangePolicy.LAUNCH_GMAIL_ACTION.equals(message.getExtras().getString("notify"))) {
            final Intent launch = context.getPackageManager().getLaunchIntentForPackage(GmailExchangePolicy.GMAIL_PACKAGE);
            // getLaunchIntentForPackage returns null when the package is not installed or has no
            // launcher activity; that case is only logged.
            if (launch == null) {
                logger.error("[ExchangeProcessor][onPendingAction] - Gmail is not installed");
            } else {
                context.startActivity(launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            }
        }
    }

    @EventTriggers(@EventFilter("net.quaritor.mobicontrol.agentWipe"))
    public void onWipe() throws ConfigurationException {
        // ConfigurationException is not caught here and goes on to the caller.
        policy.wipe(readConfigs());
    }

    private Map<String, EmailConfig> readConfigs() {
        final Map<String, EmailConfig> configs = new LinkedHashMap<>();
        final SettingsSection section = settingsStorage.getSection(SECTION);
        // An empty section yields an empty map; at most one account is ever returned.
        if (section.size() > 0) {
            final Bundle values = new Bundle();
            for (final String key : section.getKeys()) {
                // Every section value is copied as a string, with null where the stored value has
                // no string form.
                values.putString(key, section.getValue(key).getString().orNull());
            }
            final String id = values.getString("Id");
            // PolicyHash is the digest of the section itself; it is written after the copy, so it
            // replaces any section key of the same name.
            values.putString("PolicyHash", section.computeDigest());
            // StoredPolicyHash falls back to an empty string when XEAS holds nothing for this id.
            values.putString("StoredPolicyHash", settingsStorage.getValue(SectionName.of("XEAS", id)).getString().or(""));
            configs.put(id, new AfwExchangeAccount(values));
        }
        return configs;
    }
}
