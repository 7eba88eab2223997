/*
 * Handles the SMS-received broadcast. Each PDU in the intent is parsed into an SmsMessage. Bodies
 * that start with the %MC% header are split off, stripped of the header and trimmed. Each one is
 * then logged, written to the event journal and shown as a notification that opens the injected
 * main activity. The broadcast is aborted when no PDU is left over after our messages are taken
 * out, so other receivers see it only when at least one message lacks the header. The injected
 * fields are filled on each onProcess call.
 */
package net.quaritor.mobicontrol.BroadcastReceiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.telephony.SmsMessage;

import com.google.inject.Inject;
import com.google.inject.name.Named;

import java.util.ArrayList;
import java.util.List;

import net.quaritor.mobicontrol.BaseApplication;
import net.quaritor.mobicontrol.annotation.ApiItem;
import net.quaritor.mobicontrol.core.R;
import net.quaritor.mobicontrol.event.EventJournal;
import net.quaritor.mobicontrol.logging.Logger;
import net.quaritor.mobicontrol.notification.NotificationMessage;
import net.quaritor.mobicontrol.notification.NotificationMessageManager;

@ApiItem(name = "android.permission.RECEIVE_SMS", targetClass = BroadcastReceiver.class)
public class SmsReceiver extends ProtectedBroadcastReceiver {
    //-------------------------------------------------------------------------------------------------
    // constants

    private final static String SMS_HEADER_PATTERN = "%MC%";
    /**
     * Extras key under which the SMS broadcast carries its array of raw PDUs.
     */
    private final static String INTENT_PARAM = "pdus";

    private static final String SMS_RECEIVED = "android.provider.Telephony.SMS_RECEIVED";

    //-------------------------------------------------------------------------------------------------
    // data

    // This value is set to injected instance with provided onProcess() method.
    private Context context;

    @Inject
    private Logger logger;

    /**
     * Activity class that the notification built in processSmsMessage opens.
     */
    @Inject
    @Named("named-main-activity")
    private Class mainActivity;

    @Inject
    private NotificationMessageManager notificationMessageManager;

    @Inject
    private EventJournal journal;

    /**
     * Pairs a header-stripped body with the SmsMessage it came from; toString prints the sender's
     * display address and the stripped body for logging.
     */
    static class Message {
        private final String text;
        private final SmsMessage smsMessage;

        Message(String text, SmsMessage smsMessage) {
            this.text = text;
            this.smsMessage = smsMessage;
        }

        public String getText() {
            return text;
        }

        public SmsMessage getSmsMessage() {
            return smsMessage;
        }

        @Override
        public String toString() {
            SmsMessage smsMessage = getSmsMessage();
            String from = smsMessage.getDisplayOriginatingAddress();
            String body = getText();
            return String.format("Sms Message from[%s] body[%s]", from, body);
        }
    }

    /**
     * Sorts PDUs into two groups: ours are appended to the caller's list as Message objects, and
     * the rest are returned untouched as raw PDU objects; a PDU whose body is null counts as
     * other.
     */
    private static List<Object> getMessages(List<Message> messages, final Object[] pdus) {
        List<Object> otherMessages = new ArrayList<Object>();

        // create the messages from the pdus
        for (Object pdu : pdus) {
            SmsMessage currentMessage = SmsMessage.createFromPdu((byte[]) pdu);
            String msgBody = currentMessage.getMessageBody();
            if (msgBody != null && isOurMessage(msgBody)) {
                // Example: the body "%MC% lock now " is cut at index 4, the header's length,
                // giving " lock now ", which trims to "lock now".
                String plainMessage = msgBody.substring(SMS_HEADER_PATTERN.length()).trim();
                messages.add(new Message(plainMessage, currentMessage));
            } else {
                otherMessages.add(pdu);
            }
        }
        return otherMessages;
    }

    /**
     * Case-sensitive prefix test, so a body starting with "%mc%" is not ours.
     */
    private static boolean isOurMessage(final String msgBody) {
        return msgBody.startsWith(SMS_HEADER_PATTERN);
    }

    @Override
    public void onProcess(Context context, Intent intent) {
        // Injection runs here rather than in a constructor and repeats on every broadcast; logger,
        // journal, mainActivity and the notification manager are all null until this call.
        BaseApplication.getInjector().injectMembers(this);

        this.context = context;

        final String action = intent.getAction();
        // Any other action falls through with no work and no abort.
        if (action.equals(SMS_RECEIVED)) {

            // retrieve the SMS message received
            final Bundle bundle = intent.getExtras();
            if (bundle == null) {
                logger.error("[SmsReceiver][onProcess] - bundle is null!");
                return;
            }

            // get the list of received messages
            final Object[] pdus = (Object[]) bundle.get(INTENT_PARAM);
            // A missing bundle or PDU array returns early without aborting, so the broadcast
            // continues to other receivers.
            if (pdus == null) {
                logger.error("[SmsReceiver][onProcess] - pdus is null!");
                return;
            }

            List<Message> ourMessages = new ArrayList<Message>();
            List<Object> otherMessages = getMessages(ourMessages, pdus);

            // Iterate through the list of received messages.
            for (Message msg : ourMessages) {
                processSmsMessage(msg);
            }

            // If there are our sms messages and no other messages in the list then
            // report that the broadcast is cancelled.
            if (!ourMessages.isEmpty() && otherMessages.isEmpty()) {
                // This branch is reached only when no other message remains, so the second logged
                // count is always 0.
                logger.error("[SmsReceiver][onProcess] - Our messages [%s] other messages [%d]. Broadcast cancelled - other messages will not be processed!", ourMessages.size(), otherMessages.size());
            }

            // If there are no other messages in the list then abort the broadcast.
            if (otherMessages.isEmpty()) {
                // An empty PDU array also lands here; when any unmarked PDU exists the broadcast
                // continues unchanged and still carries our PDUs, because the intent is never
                // altered.
                abortBroadcast();
            }
        }
    }

    private void processSmsMessage(Message ourMessage) {
        logger.info("receive new sms [%s]", ourMessage);

        // The journal gets only a fixed resource string; the SMS text itself goes only to the
        // notification and the log.
        String smsReceived = context.getResources().getString(R.string.str_eventlog_sms_received);
        journal.addEvent(smsReceived);

        NotificationMessage notification = NotificationMessage.builder()
                .withMessage(ourMessage.getText())
                .withIntent(new Intent(context, mainActivity))
                .autoCancel()
                .withSound()
                .withVibration()
                .build();

        notificationMessageManager.addNotification(notification);

        logger.info("receive new sms ---");
    }
}
