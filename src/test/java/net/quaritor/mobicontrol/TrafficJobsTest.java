/*
 * Tests mobile data accounting per app uid, driven by simulated "traffic" counter readings and
 * "network" state changes. On a mobile disconnect or a shutdown, the counted difference is stored
 * in the TemDiffTotal settings section, keyed "key" plus the uid. A "server 52" request answers
 * with the stored records, described as text. Other tests check that connect timers are not
 * duplicated, that the network receiver is released on stop, and how the monitor chosen for a
 * Samsung profile treats wifi and tethering.
 */
package net.quaritor.mobicontrol;

import android.content.Context;
import android.net.ConnectivityManager;

import com.google.inject.Injector;

import java.util.Arrays;
import java.util.List;

import net.quaritor.comm.MessageDispatcher;
import net.quaritor.mobicontrol.datacollection.item.traffic.Generic60NetworkTrafficProcessMonitor;
import net.quaritor.mobicontrol.datacollection.item.traffic.TrafficCollector;
import net.quaritor.mobicontrol.datacollection.item.traffic.helpers.NetworkChangeBroadcastReceiver;
import net.quaritor.mobicontrol.messagebus.Message;
import net.quaritor.mobicontrol.settings.SettingsSection;
import net.quaritor.mobicontrol.settings.SettingsStorage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(application = TrafficJobsTest.Generic21.class)
public class TrafficJobsTest {
    /**
     * Gives the application a generic device profile string with level 21, so the injector picks
     * the monitor this profile selects.
     */
    public static class Generic21 extends AgentStart.DeviceApplication {
        @Override
        protected String profile() {
            return "GENERIC GENERIC 21";
        }
    }

    /**
     * The stored per-uid totals, read straight from the settings storage the agent writes to.
     */
    private static SettingsSection totals(final Injector injector) {
        return injector.getInstance(SettingsStorage.class).getSection("TemDiffTotal");
    }

    /** The traffic records the agent answers a TEM stats request with. */
    private static String requestStats(final List<Message> replies) {
        // Clearing first ensures the single reply checked next answers this request and not an
        // earlier one.
        replies.clear();
        AgentStart.deliver("server 52");
        assertEquals(1, replies.size());
        // The reply payload is decoded by AgentStart.describe for message code 52 into readable
        // text.
        return AgentStart.describe(52, replies.get(0).getExtras().getByteArray(MessageDispatcher.PAYLOAD));
    }

    @Test
    public void mobileTrafficSinceConnectIsStoredOnDisconnectAndAnsweredPerPackage() {
        final Injector injector = AgentTestSupport.startedInjector();
        final List<Message> replies = AgentTestSupport.record(MessageDispatcher.DESTINATION);
        // Maps uid 10061 to a package, so its record must name "com.video", while unmapped uid
        // 10062 is reported by its number.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setPackagesForUid(10061, "com.video");

        AgentStart.deliver("traffic 10061 1000 200");
        AgentStart.deliver("network mobile connected");
        AgentStart.deliver("traffic 10061 5000 700");
        AgentStart.deliver("traffic 10062 300 100");
        // This reading is tagged wifi, so it must not count. The stored total stays at the last
        // mobile reading, 5000/700, and not 9999/9999.
        AgentStart.deliver("traffic 10061 9999 9999 wifi");
        AgentStart.deliver("network mobile disconnected");

        assertEquals("10061,5000,700", totals(injector).getValue("key10061").getString().get());
        final String records = requestStats(replies);
        assertTrue(records, records.contains("MOBILE com.video rx=5000 tx=700") && records.contains("MOBILE 10062 rx=300 tx=100"));
        // After code 53 the next stats request must answer with no records, so the totals answered
        // earlier are no longer reported.
        AgentStart.deliver("server 53");
        assertEquals("traffic records", requestStats(replies));
    }

    @Test
    public void trafficSinceABaselineWithNothingCountedIsStored() {
        final Injector injector = AgentTestSupport.startedInjector();
        AgentStart.deliver("network mobile connected");
        AgentStart.deliver("traffic 10070 500 100");
        AgentStart.deliver("network mobile disconnected");
        assertEquals("10070,500,100", totals(injector).getValue("key10070").getString().get());
    }

    @Test
    public void shutdownStoresTheDifferenceWhileMobileIsConnectedAndCountersThatWentDownCountFromZero() {
        final Injector injector = AgentTestSupport.startedInjector();
        AgentStart.deliver("traffic 10061 1000 200");
        AgentStart.deliver("network mobile connected");
        // The baseline section is replaced by hand, so the counter at 159 (10/10) is lower than
        // the baseline of 5000/5000.
        injector.getInstance(SettingsStorage.class).deleteSection("TemBaseline");
        AgentStart.deliver("setting TemBaseline key10061 10061,5000,5000");
        AgentStart.deliver("traffic 10061 10 10");
        AgentStart.deliver("post net.quaritor.mobicontrol.lifecycle.shutdown");
        // The expected 1010/210 is the 1000/200 read before connecting plus the new 10/10.
        // Counters that fell below the baseline are counted from zero, and the shutdown message
        // stores the total while mobile is still connected.
        assertEquals("10061,1010,210", totals(injector).getValue("key10061").getString().get());
    }

    /** Threads waiting for their next scheduled run. */
    private static long timers() {
        // Counts live threads whose stack shows a DelayedWorkQueue, which is where a scheduled
        // executor's idle worker waits for its next run.
        return Thread.getAllStackTraces().keySet().stream()
                .filter(thread -> Arrays.toString(thread.getStackTrace()).contains("DelayedWorkQueue")).count();
    }

    @Test
    public void aSecondMobileConnectKeepsOneTimerAndAChangeWithoutAnyNetworkIsIgnored() {
        AgentTestSupport.startedInjector();
        final long before = timers();
        AgentStart.deliver("network mobile connected");
        AgentStart.deliver("network mobile connected");
        AgentStart.deliver("network mobile disconnected");
        AgentStart.deliver("broadcast " + ConnectivityManager.CONNECTIVITY_ACTION);
        // Polls for at most 50 × 20 ms ≈ 1 s so that cancelled timers have time to end before the
        // count is compared.
        for (int i = 0; i < 50 && timers() > before; i++) {
            AgentStart.pause(20);
        }
        assertTrue("timers left running: " + (timers() - before), timers() <= before);
    }

    @Test
    @Config(application = AgentTestSupport.Generic.class)
    public void theMonitorNeedingUsageStatsReleasesItsNetworkReceiverWhenStopped() {
        final TrafficCollector monitor = AgentTestSupport.startedInjector().getInstance(TrafficCollector.class);
        assertTrue(monitor instanceof Generic60NetworkTrafficProcessMonitor);
        // After stop, no registered receiver may be a NetworkChangeBroadcastReceiver; otherwise
        // the stopped monitor would keep getting network changes.
        monitor.stop();
        assertFalse(shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers().stream()
                .anyMatch(wrapper -> wrapper.getBroadcastReceiver() instanceof NetworkChangeBroadcastReceiver));
    }

    @Test
    @Config(application = AgentTestSupport.SamsungMdm55.class)
    public void defaultMonitorSkipsWifiAndCountsOnTetheringButNotOnMobileDisconnect() {
        final Injector injector = AgentTestSupport.startedInjector();
        final List<Message> replies = AgentTestSupport.record(MessageDispatcher.DESTINATION);
        AgentStart.deliver("traffic 10061 1000 200");
        AgentStart.deliver("network wifi connected");
        // With this monitor a wifi connect takes no baseline at all.
        assertEquals(0, injector.getInstance(SettingsStorage.class).getSection("TemBaseline").size());

        AgentStart.deliver("network mobile connected");
        AgentStart.deliver("traffic 10061 100 10");
        AgentStart.deliver("network mobile disconnected");
        // A mobile disconnect alone stores nothing here; the total only appears once a tethering
        // ("dun") connection is reported.
        assertEquals(0, totals(injector).size());
        AgentStart.deliver("network dun connected");
        assertEquals("10061,100,10", totals(injector).getValue("key10061").getString().get());

        // "7,x,1" is a total that does not parse, and the stats answer must list only the valid
        // 10061 record, so such entries are skipped.
        AgentStart.deliver("setting TemDiffTotal key7 7,x,1");
        assertEquals("traffic records [network 0 MOBILE 10061 rx=100 tx=10]", requestStats(replies));
    }
}
