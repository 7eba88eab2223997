/*
 * Robolectric tests that take the agent application through start-up, configuration change,
 * rollback and termination, and check how system broadcasts and license intents reach the message
 * bus. Each test boots the application class named in @Config, and that class's profile decides
 * which Guice bindings exist. AgentTestSupport fetches the injector and records messages posted to
 * given destinations. AgentStart.idle() drains the main looper so posted messages are delivered
 * before the assertions run. Listeners are registered after the injector is fetched but before
 * idle(), and the tests expect the start-up messages to arrive only during idle().
 */
package net.quaritor.mobicontrol;

import android.app.enterprise.DateTimePolicy;
import android.app.enterprise.EmailPolicy;
import android.app.enterprise.devicesettings.DeviceSettingsPolicy;
import android.app.enterprise.kioskmode.KioskMode;
import android.app.enterprise.license.EnterpriseLicenseManager;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Handler;
import android.os.Looper;

import com.google.inject.Guice;
import com.google.inject.Injector;
import com.google.inject.Key;
import com.google.inject.Provider;

import com.sec.enterprise.firewall.Firewall;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicReference;

import net.quaritor.mobicontrol.BroadcastReceiver.BaseBroadcastListener;
import net.quaritor.mobicontrol.bootstrap.InjectorBootstrapper;
import net.quaritor.mobicontrol.configuration.ConfigurationMessage;
import net.quaritor.mobicontrol.lockdown.LockdownManager;
import net.quaritor.mobicontrol.logging.Logger;
import net.quaritor.mobicontrol.messagebus.Message;
import net.quaritor.mobicontrol.messagebus.MessageBus;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@Config(application = AgentTestSupport.Generic.class)
public class AgentStartupTest {
    /**
     * Prefix of the lifecycle destinations; the tests append pre_startup, startup, post_startup
     * and the matching shutdown stage names to it.
     */
    private static final String LIFECYCLE = "net.quaritor.mobicontrol.lifecycle.";

    @Test
    public void startPostsTheStartupStagesInOrderAndServesTheInjector() {
        // The injector is fetched before anything is recorded; the assertions below expect all
        // three stage messages to be delivered by the idle() call that follows, not by this one.
        final Injector injector = BaseApplication.getInjector();
        // Three destinations feed one list, so the list's order is the order in which the bus
        // delivered them.
        final List<Message> received = AgentTestSupport.record(LIFECYCLE + "pre_startup", LIFECYCLE + "startup", LIFECYCLE + "post_startup");
        AgentStart.idle();

        assertEquals(3, received.size());
        assertEquals(LIFECYCLE + "pre_startup", received.get(0).getDestination());
        assertEquals(LIFECYCLE + "startup", received.get(1).getDestination());
        assertEquals(LIFECYCLE + "post_startup", received.get(2).getDestination());
        // After start-up the injector is present, and getInjectorAsync calls back before it
        // returns, since async is read straight away with no waiting.
        assertTrue(BaseApplication.hasInjector());
        final AtomicReference<Injector> async = new AtomicReference<>();
        BaseApplication.getInjectorAsync(async::set);
        assertSame(injector, async.get());
        // getExistingBinding is used instead of getInstance so Guice cannot create a just-in-time
        // KioskMode; null means the Generic profile bound none.
        assertNull(injector.getExistingBinding(Key.get(KioskMode.class)));
    }

    @Test
    @Config(application = AgentTestSupport.SamsungMdm3.class)
    public void samsungMdm3ProfileGetsThePolicyModule() {
        final Injector injector = AgentTestSupport.startedInjector();

        assertNotNull(injector.getInstance(DateTimePolicy.class));
        assertNotNull(injector.getInstance(EmailPolicy.class));
        assertNotNull(injector.getInstance(KioskMode.class));
        // The SAMSUNG_MDM3 profile binds the policies above but no EnterpriseLicenseManager,
        // unlike SAMSUNG_MDM55 in the next test.
        assertNull(injector.getExistingBinding(Key.get(EnterpriseLicenseManager.class)));
    }

    @Test
    @Config(application = AgentTestSupport.SamsungMdm55.class)
    public void samsungMdm55ProfileGetsEveryKnoxPolicyAndTheLockdownManager() {
        final Injector injector = AgentTestSupport.startedInjector();

        assertNotNull(injector.getInstance(EnterpriseLicenseManager.class));
        assertNotNull(injector.getInstance(DeviceSettingsPolicy.class));
        assertNotNull(injector.getInstance(Firewall.class));
        assertNotNull(injector.getInstance(KioskMode.class));
        // The cast relies on the configured application class being an EnterpriseApplication.
        final EnterpriseApplication application = (EnterpriseApplication) RuntimeEnvironment.getApplication();
        assertNotNull(application.getLockdownManager());
    }

    @Test
    public void terminateConfigurationChangeAndRollbackArePosted() throws Exception {
        AgentTestSupport.startedInjector();
        final List<Message> received = AgentTestSupport.record(LIFECYCLE + "pre_shutdown", LIFECYCLE + "shutdown",
                LIFECYCLE + "post_shutdown", ConfigurationMessage.DESTINATION, "net.quaritor.mobicontrol.feature");
        final EnterpriseApplication application = (EnterpriseApplication) RuntimeEnvironment.getApplication();

        // A configuration change is the first recorded message: it goes to the
        // ConfigurationMessage destination and carries the new Configuration as a parcelable
        // extra.
        application.onConfigurationChanged(new Configuration());
        AgentStart.idle();
        assertEquals(ConfigurationMessage.DESTINATION, received.get(0).getDestination());
        assertNotNull(received.get(0).getExtras().getParcelable(ConfigurationMessage.CONFIGURATION));

        // The private static state field is reached by reflection to drive a rollback directly;
        // afterwards the injector is gone, so hasInjector turns false.
        final Field state = BaseApplication.class.getDeclaredField("state");
        state.setAccessible(true);
        ((ApplicationStateWrapper) state.get(null)).onRollback();
        AgentStart.idle();
        assertEquals("rollback", received.get(1).getAction());
        assertFalse(BaseApplication.hasInjector());

        // Termination adds exactly the three shutdown stages. Five messages in all means the
        // configuration and rollback messages were each delivered once and the shutdown stages
        // follow them in order.
        application.onTerminate();
        AgentStart.idle();
        assertEquals(5, received.size());
        assertEquals(LIFECYCLE + "pre_shutdown", received.get(2).getDestination());
        assertEquals(LIFECYCLE + "post_shutdown", received.get(4).getDestination());
    }

    @Test
    public void terminateAndRollbackDuringASlowBootstrap() throws Exception {
        // The latch holds the provider until another thread releases it, so the wrapper calls
        // below run while bootstrap is still unfinished.
        final CountDownLatch bootstrapped = new CountDownLatch(1);
        final List<Message> received = new ArrayList<>();
        final Provider<Injector> slow = () -> {
            try {
                bootstrapped.await();
            } catch (final InterruptedException e) {
                throw new IllegalStateException(e);
            }
            final Injector injector = Guice.createInjector(binder -> {
                // Only a Handler on the main looper and a Logger are bound; the MessageBus fetched
                // below comes from a just-in-time binding.
                binder.bind(Handler.class).toInstance(new Handler(Looper.getMainLooper()));
                binder.bind(Logger.class).toInstance(new Logger("test", null));
            });
            injector.getInstance(MessageBus.class).registerListener("net.quaritor.mobicontrol.feature", received::add);
            return injector;
        };
        // The wrapper is built by hand so the test can supply the blocking provider; the last
        // argument is a callback that does nothing.
        final ApplicationStateWrapper state = new ApplicationStateWrapper(RuntimeEnvironment.getApplication(),
                InjectorBootstrapper.getInstance(), slow, () -> { });

        // The sequence is create, terminate, create again, then roll back while the provider is
        // still blocked, since the latch opens only 200 ms later on another thread.
        state.onCreate();
        state.onTerminate();
        state.onCreate();
        new Thread(() -> {
            try {
                Thread.sleep(200);
            } catch (final InterruptedException ignored) {
            }
            bootstrapped.countDown();
        }).start();
        state.onRollback();
        AgentStart.idle();

        // A single rollback message means the rollback reached only one bootstrapped injector,
        // although onCreate ran twice before any bootstrap could finish.
        assertEquals(1, received.size());
        assertEquals("rollback", received.get(0).getAction());
    }

    @Test
    public void systemBroadcastReachesTheListenerOfItsDestination() {
        AgentTestSupport.startedInjector();
        final List<Intent> intents = new ArrayList<>();
        // The listener is registered on the bus destination named after the USER_PRESENT action;
        // the system broadcast must be routed there with its extras.
        BaseApplication.getInjector().getInstance(MessageBus.class).registerListener(
                "net.quaritor.mobicontrol.BroadcastReceiver.USER_PRESENT",
                new BaseBroadcastListener(RuntimeEnvironment.getApplication()) {
                    @Override
                    protected void onProcess(final android.content.Context context, final Intent intent) {
                        intents.add(intent);
                    }
                });

        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_USER_PRESENT).putExtra("user", 10));
        AgentStart.idle();

        assertEquals(1, intents.size());
        // Reading back 10 rather than the default 0 shows the user extra survived the routing.
        assertEquals(10, intents.get(0).getIntExtra("user", 0));
    }

    @Test
    public void unmappedBroadcastIsDropped() {
        AgentTestSupport.startedInjector();
        final List<Message> received = AgentTestSupport.record("android.intent.action.TIME_SET");

        // onHandleIntent is called directly, with the broadcast wrapped under DATA_INTENT;
        // TIME_SET has no destination mapping, so nothing reaches the listener on its raw action.
        new BroadcastService().onHandleIntent(new Intent().putExtra(BroadcastService.DATA_INTENT, new Intent("android.intent.action.TIME_SET")));
        AgentStart.idle();

        assertTrue(received.isEmpty());
    }

    @Test
    public void elmLicenceIntentIsRelayedWithItsExtras() {
        AgentTestSupport.startedInjector();
        final List<Message> received = AgentTestSupport.record(EnterpriseLicenseManager.ACTION_LICENSE_STATUS);

        // Activating any key here makes the license manager send its status intent; the bus relays
        // it under the action name with the status extra, in this case fail.
        EnterpriseLicenseManager.getInstance(RuntimeEnvironment.getApplication()).activateLicense("any-key");
        AgentStart.idle();

        assertEquals(1, received.size());
        assertEquals("fail", received.get(0).getExtras().getString(EnterpriseLicenseManager.EXTRA_LICENSE_STATUS));
    }
}
