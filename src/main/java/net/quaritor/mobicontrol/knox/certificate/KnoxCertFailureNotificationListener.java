/*
 * Listens on the message bus for the Knox certificate-failure action and forwards each failure to
 * the server as a device error. The @EventTriggers filter selects messages by action, so
 * onCertificateFailure runs once for each relayed broadcast.
 */
package net.quaritor.mobicontrol.knox.certificate;

import com.google.inject.Inject;

import net.quaritor.comm.EventType;
import net.quaritor.mobicontrol.ds.message.DsMessage;
import net.quaritor.mobicontrol.ds.message.MessageLevel;
import net.quaritor.mobicontrol.messagebus.EventFilter;
import net.quaritor.mobicontrol.messagebus.EventTriggers;
import net.quaritor.mobicontrol.messagebus.Managed;
import net.quaritor.mobicontrol.messagebus.Message;
import net.quaritor.mobicontrol.messagebus.MessageBus;

/**
 * Tells the management server of each certificate failure Knox reports (relayed from its
 * broadcast).
 */
@Managed
public class KnoxCertFailureNotificationListener {
    public static final String ACTION_CERTIFICATE_FAILURE = "edm.intent.certificate.action.certificate.failure";

    private final MessageBus messageBus;

    @Inject
    public KnoxCertFailureNotificationListener(final MessageBus messageBus) {
        this.messageBus = messageBus;
    }

    @EventTriggers(@EventFilter(ACTION_CERTIFICATE_FAILURE))
    public void onCertificateFailure(final Message message) {
        // The failure text comes from the message extras. If that extra is missing, string
        // concatenation puts the word null in the report.
        messageBus.sendMessage(DsMessage.make("Knox certificate failure: " + message.getExtras().getString("edm.intent.extra.certificate.failure.message"),
                EventType.DEVICE_ERROR, MessageLevel.ERROR));
    }
}
