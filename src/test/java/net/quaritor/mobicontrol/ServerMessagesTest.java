/*
 * Feeds server messages to the agent through "server <type> ..." commands and decodes the replies
 * the message dispatcher sends back. Each reply is recorded after start-up, checked to be the only
 * one since the previous check and to carry the expected type, then its payload is read as
 * strings. Covered are the snapshot (35), the package list (24), configuration updates (23),
 * certificate transfers (54), binary transfer statistics (50) and their confirmation (51), and
 * messages that must get no answer.
 */
package net.quaritor.mobicontrol;

import com.google.inject.Injector;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import net.quaritor.comm.CommMessage;
import net.quaritor.comm.MessageDispatcher;
import net.quaritor.comm.MessageType;
import net.quaritor.mobicontrol.messagebus.Message;
import net.quaritor.mobicontrol.settings.SectionName;
import net.quaritor.mobicontrol.settings.SettingsStorage;
import net.quaritor.mobicontrol.snapshot.SnapshotBuilder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The DeviceCertificateStore shadow is applied for every test, as the certificate import and
 * transfers use it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = ServerMessagesTest.Enterprise.class, shadows = DeviceCertificateStore.class)
public class ServerMessagesTest {
    public static class Enterprise extends AgentStart.DeviceApplication {
        @Override
        protected String profile() {
            return "GENERIC SOTI_MDM10 23";
        }
    }

    /**
     * Recorder for outgoing dispatcher messages; it is set by start() and consumed by reply().
     */
    private List<Message> replies;

    /**
     * Records only replies sent after start-up, so start-up traffic never counts toward reply().
     */
    private Injector start() {
        final Injector injector = AgentTestSupport.startedInjector();
        replies = AgentTestSupport.record(MessageDispatcher.DESTINATION);
        return injector;
    }

    /** The strings of the only reply since the last call. */
    private List<String> reply(final int type) throws Exception {
        // Removing the reply keeps the list empty for the next call; a missing or extra reply
        // fails here.
        assertEquals(1, replies.size());
        final Message reply = replies.remove(0);
        assertEquals(type, reply.getExtras().getInt(MessageDispatcher.TYPE));
        // The payload is decoded with the same message type it was sent under.
        return new CommMessage(type, reply.getExtras().getByteArray(MessageDispatcher.PAYLOAD)).readStrings();
    }

    @Test
    public void statsPackageListAndConfigurationReachTheirHandlers() throws Exception {
        final Injector injector = start();
        // Records feature posts so the configuration update can be seen to trigger an apply.
        final List<Message> applied = AgentTestSupport.record("net.quaritor.mobicontrol.feature");

        // The imported CA must appear in the snapshot, showing the reply carries current device
        // state.
        AgentStart.deliver("script certimport start/certs/ca.pem");
        AgentStart.deliver("server 35");
        final String snapshot = injector.getInstance(SnapshotBuilder.class).build(false).toString();
        assertTrue(snapshot.contains("Quaritor Test CA"));
        // The reply's strings are the snapshot text split into lines.
        assertEquals(Arrays.asList(snapshot.split("\n")), reply(35));

        // Packages are added with "+" and removed with "-", and the list is returned sorted.
        AgentStart.deliver("server 24 +com.b +com.a");
        assertEquals(Arrays.asList("com.a", "com.b"), reply(24));
        AgentStart.deliver("server 24 -com.a");
        assertEquals(Collections.singletonList("com.b"), reply(24));

        // A token without "=" is ignored, and "Office.Port=" with no value empties the stored
        // Port.
        AgentStart.deliver("server 23 Office.Proxy=10.0.0.1 Office.Port=80 no-setting");
        AgentStart.deliver("server 23 Office.Port=");
        final SettingsStorage settings = injector.getInstance(SettingsStorage.class);
        assertEquals("10.0.0.1", settings.getValue(SectionName.of("Office", "Proxy")).getString().get());
        assertTrue(settings.getValue(SectionName.of("Office", "Port")).isEmpty());
        // Type 23 posts a feature apply but sends no reply to the server.
        assertEquals("apply", applied.get(0).getAction());
        assertTrue(replies.isEmpty());
    }

    @Test
    public void binaryTransfersAreCountedUntilTheServerConfirmsAndACertificateIsInstalled() throws Exception {
        start();
        // The correct password installs the PKCS#12 file and a wrong one reports "failed"; both
        // transfers are counted.
        AgentStart.deliver("server 54 wifi secret @start/certs/client.p12");
        assertEquals(Arrays.asList("wifi", "installed"), reply(54));
        AgentStart.deliver("server 54 wifi wrong @start/certs/client.p12");
        assertEquals(Arrays.asList("wifi", "failed"), reply(54));

        AgentStart.deliver("server 50");
        // Counts cover everything since the last confirmation, including this statistics request:
        // two certificate transfers and one request.
        assertEquals(Arrays.asList("BT_STATS_REQUEST=1", "BT_CERT_PFX=2"), reply(50));
        AgentStart.deliver("server 51");
        // Type 51 confirms the counts, so only the new statistics request remains.
        AgentStart.deliver("server 50");
        assertEquals(Collections.singletonList("BT_STATS_REQUEST=1"), reply(50));
    }

    @Test
    public void unknownTypesAndMalformedMessagesGetNoReply() {
        final Injector injector = start();
        AgentStart.deliver("server 99 text");
        // Malformed payloads for known types are dropped silently, like the unknown type 99.
        injector.getInstance(MessageDispatcher.class).receive(24, new byte[]{0, 9, 'x'});
        injector.getInstance(MessageDispatcher.class).receive(MessageType.BT_CERT_PFX.getCode(), new byte[0]);
        assertTrue(replies.isEmpty());
    }
}
