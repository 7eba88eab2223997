/*
 * Checks how the agent handles incoming SMS that carry the %MC% marker. A marked text delivered
 * alone must be reported to the server, shown as a notification that opens MainActivity, and kept
 * from the messaging app. Unmarked texts must pass through untouched. A broadcast mixing marked
 * and unmarked messages must still reach later receivers. Each test first starts the injector and
 * records server messages, then drives everything through AgentStart.deliver.
 */
package net.quaritor.mobicontrol;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import java.util.List;

import net.quaritor.mobicontrol.ds.message.DsMessage;
import net.quaritor.mobicontrol.messagebus.Message;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(application = AgentTestSupport.Generic.class)
public class SmsCommandTest {
    /**
     * Reads every notification posted so far from the Robolectric shadow of the notification
     * manager; index 0 is the first one posted.
     */
    private static List<Notification> notifications() {
        final Context context = RuntimeEnvironment.getApplication();
        return shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    @Test
    public void anAgentSmsIsJournalledNotifiedAndKeptFromOtherApps() {
        AgentTestSupport.startedInjector();
        final List<Message> server = AgentTestSupport.record(DsMessage.DESTINATION);

        // The marker is followed by extra spaces and the text has a trailing space, yet the
        // notification at 42 expects "Call the help desk", so the body is trimmed.
        assertEquals("kept from the messaging app", AgentStart.deliver("sms 15551234 %MC%  Call the help desk "));

        assertEquals(1, server.size());
        assertEquals("Agent SMS message received", server.get(0).getExtras().getString(DsMessage.TEXT));
        final Notification notification = notifications().get(0);
        assertEquals("Call the help desk", shadowOf(notification).getContentText());
        // The content intent's saved intent shows where tapping the notification leads; the test
        // requires the MainActivity component.
        final Intent opens = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), opens.getComponent().getClassName());
    }

    @Test
    public void otherSmsPassUntouchedAndAMixedBroadcastGoesOn() {
        AgentTestSupport.startedInjector();
        final List<Message> server = AgentTestSupport.record(DsMessage.DESTINATION);

        // Here %MC% sits in the middle of the body, so the message is not treated as an agent SMS
        // and nothing is journalled or notified.
        assertEquals("passed on to the messaging app", AgentStart.deliver("sms 15551234 Lunch at %MC% noon"));
        assertTrue(server.isEmpty());
        assertTrue(notifications().isEmpty());

        // One PDU carries the marker and one does not, so the agent must act on the marked part
        // without swallowing the other message.
        final Intent mixed = new Intent("android.provider.Telephony.SMS_RECEIVED").putExtra("pdus", new Object[]{
                AgentStart.smsDeliverPdu("15551234", "%MC%Wipe soon"), AgentStart.smsDeliverPdu("15559876", "Hello")});
        final boolean[] delivered = new boolean[1];
        // The anonymous receiver is the ordered broadcast's final receiver. It records true only
        // if no earlier receiver aborted the broadcast.
        RuntimeEnvironment.getApplication().sendOrderedBroadcast(mixed, null, new android.content.BroadcastReceiver() {
            @Override
            public void onReceive(final Context context, final Intent intent) {
                delivered[0] = !getAbortBroadcast();
            }
        }, null, 0, null, null);
        // Ordered broadcasts are dispatched on the looper, so it must be idled before the flag and
        // the recorded messages are checked.
        AgentStart.idle();
        assertTrue(delivered[0]);
        assertEquals(1, server.size());
        assertEquals("Wipe soon", shadowOf(notifications().get(0)).getContentText());
    }
}
