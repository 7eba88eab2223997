/*
 * Tests MessageBus dispatch on the main looper. Methods of a @Managed object run when a posted
 * message matches one of their EventFilters by destination, and by action when one is given.
 * Posted messages run only when the looper is idled, in posting order. A receiver that throws is
 * reported to the post's MessageHandler, and other receivers still get the message.
 */
package net.quaritor.mobicontrol.messagebus;

import android.app.Application;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

import net.quaritor.mobicontrol.logging.Logger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class MessageBusTest {
    /**
     * The bus posts through a Handler on the Robolectric main looper, so nothing posted runs until
     * the test idles it.
     */
    private final MessageBus bus = new MessageBus(new Handler(Looper.getMainLooper()), new Logger("test", null));
    private final List<String> calls = new ArrayList<>();

    @Managed
    public class Processor {
        /**
         * "feature" matches any action, while "wipe" matches only the action "now"; a message must
         * satisfy one filter to reach apply.
         */
        @EventTriggers({@EventFilter("feature"), @EventFilter(value = "wipe", action = "now")})
        public void apply(final Message message) {
            calls.add(message.getDestination() + "/" + message.getAction());
        }

        @EventTriggers(@EventFilter("fail"))
        public void fail() throws MessageException {
            throw new MessageException("refused");
        }
    }

    @Test
    public void triggersMatchDestinationAndActionInPostingOrder() {
        bus.registerManaged(new Processor());

        bus.post(Message.create("feature", "apply"));
        bus.post(Message.create("wipe", "later"));
        bus.post(Message.create("wipe", "now"));
        bus.sendMessage(Message.create("other"));
        // Posted messages have not run yet; "other" has no receiver at all.
        assertEquals(0, calls.size());
        ShadowLooper.idleMainLooper();

        // "wipe/later" is dropped by the action filter, and the two matches keep the order they
        // were posted in.
        assertEquals(List.of("feature/apply", "wipe/now"), calls);
    }

    @Test
    public void failingReceiverIsReportedAndOthersStillReceive() {
        final List<Exception> failures = new ArrayList<>();
        bus.registerManaged(new Processor());
        final MessageReceiver after = message -> calls.add("after");
        bus.registerListener("fail", after);

        // The MessageHandler is told about the receiver that threw, and the test keeps the
        // exception for checking.
        bus.post(Message.create("fail"), new MessageHandler() {
            @Override
            public void onFailure(final Message message, final MessageReceiver receiver, final Exception e) {
                failures.add(e);
            }
        });
        ShadowLooper.idleMainLooper();
        bus.unregisterListener("fail", after);
        bus.sendMessage(Message.create("fail"));

        // The handler gets a wrapper whose cause is the MessageException thrown by fail.
        assertEquals("refused", failures.get(0).getCause().getMessage());
        // Only one "after": the listener ran for the posted message, and after it was unregistered
        // the second "fail" message did not reach it.
        assertEquals(List.of("after"), calls);
    }
}
