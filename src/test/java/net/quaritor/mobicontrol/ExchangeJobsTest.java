/*
 * Drives Exchange account setup through the agent's "EAS" settings and the "script apply eas"
 * command, and checks where the account lands: the work email app's restrictions, or the Gmail
 * app's plus a pending start action. A stored digest under section "XEAS" keyed by the account Id
 * records what was last applied, so reapplying unchanged settings sends no new report. Results
 * reach the server as text messages recorded from the DS destination, and an agent wipe clears
 * restrictions, the digest and the account state. Each application subclass selects a device
 * profile string that the agent start-up reads.
 */
package net.quaritor.mobicontrol;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.os.Bundle;

import com.google.inject.Injector;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;

import net.quaritor.mobicontrol.admin.AgentDeviceAdminReceiver;
import net.quaritor.mobicontrol.core.AccountState;
import net.quaritor.mobicontrol.ds.message.DsMessage;
import net.quaritor.mobicontrol.email.AfwExchangeModule;
import net.quaritor.mobicontrol.messagebus.Message;
import net.quaritor.mobicontrol.pendingaction.PendingActionManager;
import net.quaritor.mobicontrol.pendingaction.PendingActionType;
import net.quaritor.mobicontrol.settings.SectionName;
import net.quaritor.mobicontrol.settings.SettingsStorage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(application = ExchangeJobsTest.Lollipop.class)
public class ExchangeJobsTest {
    /**
     * A complete account: Id, email, user, domain, host and password; the tests that need a
     * failure supply partial sets instead.
     */
    private static final String[] ACCOUNT = {"Id acc1", "Email jo@example.com", "User jo", "Domain EXAMPLE", "Host mail.example.com:443", "Password c2VjcmV0"};

    /**
     * Profile for a managed device at API level 22, the default for this class.
     */
    public static class Lollipop extends AgentStart.DeviceApplication {
        @Override
        protected String profile() {
            return "GOOGLE AFW_MANAGED_DEVICE 22";
        }
    }

    public static class Marshmallow extends AgentStart.DeviceApplication {
        @Override
        protected String profile() {
            return "GOOGLE AFW_MANAGED_PROFILE 28";
        }
    }

    /**
     * Looks the restrictions up fresh each time, as set by the agent's admin component for the
     * given package.
     */
    private static Bundle restrictions(final String app) {
        final Context context = RuntimeEnvironment.getApplication();
        return context.getSystemService(DevicePolicyManager.class)
                .getApplicationRestrictions(new ComponentName(context, AgentDeviceAdminReceiver.class), app);
    }

    /**
     * Settings are stored one by one and take effect only on the final apply, whose reply string
     * is returned ("OK" or "FAILED" in these tests).
     */
    private static String apply(final String... settings) {
        for (final String setting : settings) {
            AgentStart.deliver("setting EAS " + setting);
        }
        return AgentStart.deliver("script apply eas");
    }

    /**
     * The wipe post returns before all of its work is done, so the tests must wait here before
     * asserting on cleared state.
     */
    private static void wipe(final Injector injector) throws Exception {
        AgentStart.deliver("post net.quaritor.mobicontrol.agentWipe");
        // Blocks until a no-op task submitted after the wipe has finished, giving the wipe's work
        // queued on that executor its turn first.
        injector.getInstance(ExecutorService.class).submit(() -> { }).get();
    }

    /**
     * Pulls the report text out of each recorded server message, in arrival order.
     */
    private static List<String> texts(final List<Message> messages) {
        final List<String> texts = new ArrayList<>();
        for (final Message message : messages) {
            texts.add(message.getExtras().getString(DsMessage.TEXT));
        }
        return texts;
    }

    @Test
    public void anExchangeAccountGoesToTheWorkEmailAppOnceAndIsWiped() throws Exception {
        final Injector injector = AgentTestSupport.startedInjector();
        final SettingsStorage settings = injector.getInstance(SettingsStorage.class);
        final List<Message> server = AgentTestSupport.record(DsMessage.DESTINATION);

        // The account goes to the work email app, whose device id starts with "androidw".
        assertEquals("OK", apply(ACCOUNT));
        final Bundle set = restrictions(AfwExchangeModule.EMAIL_APP);
        assertEquals("jo@example.com", set.getString("email_address"));
        assertEquals("mail.example.com:443", set.getString("exchange_host"));
        assertTrue(set.getString("exchange_device_id").startsWith("androidw"));
        // After a successful apply, the XEAS entry for acc1 holds the digest of the whole EAS
        // section, which is what lets an unchanged reapply be recognised.
        assertEquals(settings.getSection("EAS").computeDigest(), settings.getValue(SectionName.of("XEAS", "acc1")).toString());
        assertTrue(texts(server).contains("Exchange acc1 EXCHANGE: SUCCESS"));

        // Clearing the recorder isolates the second apply: with settings unchanged its digest
        // matches, so it still answers "OK" but sends no report.
        server.clear();
        assertEquals("OK", AgentStart.deliver("script apply eas"));
        assertTrue(server.isEmpty());

        // Wipe removes the restriction, empties the stored digest and resets both the created flag
        // and the stored email.
        wipe(injector);
        assertNull(restrictions(AfwExchangeModule.EMAIL_APP).getString("email_address"));
        assertTrue(settings.getValue(SectionName.of("XEAS", "acc1")).isEmpty());
        assertFalse(injector.getInstance(AccountState.class).isCreated());
        assertNull(injector.getInstance(AccountState.class).getStoredEmail());
    }

    @Test
    public void accountsThatCannotBeSetUpAreReportedAndLeaveTheAppAlone() throws Exception {
        final Injector injector = AgentTestSupport.startedInjector();
        final List<Message> server = AgentTestSupport.record(DsMessage.DESTINATION);

        // User and Domain are missing, so setup is reported as an EXCHANGE FAILURE.
        apply("Id acc1", "Email jo@example.com", "Host mail.example.com", "Password c2VjcmV0");
        assertTrue(texts(server).contains("Exchange acc1 EXCHANGE: FAILURE"));
        // With the password deleted and certificate login on, the failure is reported under the
        // certificate-selection step instead, and no restrictions are written.
        injector.getInstance(SettingsStorage.class).deleteKey(SectionName.of("EAS", "Password"));
        apply("User jo", "CertificateLogin 1");
        assertTrue(texts(server).contains("Exchange acc1 EXCHANGE_SELECT_CERTIFICATE: FAILURE"));
        assertNull(restrictions(AfwExchangeModule.EMAIL_APP).getString("email_address"));

        // A host containing a space makes the apply itself return "FAILED", and the app's
        // restrictions stay empty.
        assertEquals("FAILED", apply("CertificateLogin 0", "Password c2VjcmV0", "Host mail example"));
        assertNull(restrictions(AfwExchangeModule.EMAIL_APP).getString("email_address"));

        // With the email app package gone, restrictions are still written, but the account is not
        // marked created and no success is reported.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).removePackage(AfwExchangeModule.EMAIL_APP);
        apply("Host mail.example.com");
        assertEquals("jo@example.com", restrictions(AfwExchangeModule.EMAIL_APP).getString("email_address"));
        assertFalse(injector.getInstance(AccountState.class).isCreated());
        assertFalse(texts(server).contains("Exchange acc1 EXCHANGE: SUCCESS"));
    }

    @Test
    @Config(application = Marshmallow.class)
    public void aGmailAccountIsStartedByTheUserAndItsStateWiped() throws Exception {
        final Injector injector = AgentTestSupport.startedInjector();
        // The account must exist in AccountManager so the wipe can be seen to remove it.
        final Account gmail = new Account("jo@example.com", "com.google.android.gm.exchange");
        shadowOf(AccountManager.get(RuntimeEnvironment.getApplication())).addAccount(gmail);

        assertEquals("OK", apply(ACCOUNT));
        // Switching AccountType to GMAIL moves the account to the Gmail app, whose device id
        // prefix is "androidwg".
        assertEquals("OK", apply("AccountType GMAIL"));
        final Bundle set = restrictions(AgentStart.DeviceApplication.GMAIL);
        assertEquals("jo@example.com", set.getString("email_address"));
        assertTrue(set.getString("exchange_device_id").startsWith("androidwg"));
        assertEquals(1, injector.getInstance(PendingActionManager.class).getPendingActionsByType(PendingActionType.EAS_GMAIL_START).size());
        // One pending EAS_GMAIL_START is queued; taking it up opens the Gmail app for the user.
        assertTrue(AgentStart.deliver("pending EAS_GMAIL_START").endsWith("taken up, opened " + AgentStart.DeviceApplication.GMAIL));

        // Wipe clears the Gmail-specific state and removes the accounts of that type from
        // AccountManager.
        wipe(injector);
        final AccountState state = injector.getInstance(AccountState.class);
        assertFalse(state.isGmailCreated());
        assertNull(state.getGmailEmail());
        assertNull(restrictions(AgentStart.DeviceApplication.GMAIL).getString("email_address"));
        assertEquals(0, AccountManager.get(RuntimeEnvironment.getApplication()).getAccountsByType(gmail.type).length);
    }
}
