/*
 * Hosts the agent in a simulated process and plays the device around it. DeviceApplication stores
 * the device profile and sets up the system services before the agent's own onCreate runs, then
 * registers listeners that print what the agent sends to the management server. The start test
 * reads the input file and passes each line that is neither blank nor "#" to deliver, which
 * dispatches on the first word, plays the host's side of that event and returns a one-line
 * outcome. Every step ends in idle, which drains the main looper and plays out the service starts
 * and stops that Robolectric only records. Statics and the application object carry state between
 * steps, so newProcess clears whatever an earlier run left.
 */
package net.quaritor.mobicontrol;

import android.app.Activity;
import android.app.KeyguardManager;
import android.app.admin.DeviceAdminReceiver;
import android.app.admin.DevicePolicyManager;
import android.app.enterprise.EnterpriseDeviceManager;
import android.content.BroadcastReceiver;
import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Point;
import android.net.ConnectivityManager;
import android.net.DeviceNetworkStatsService;
import android.net.INetworkStatsService;
import android.net.NetworkInfo;
import android.os.storage.DeviceMountService;
import android.os.storage.IMountService;
import android.support.v4.content.LocalBroadcastManager;
import android.os.SystemClock;
import android.security.KeyChain;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.WindowManager;

import com.android.internal.telephony.EncodeException;
import com.android.internal.telephony.GsmAlphabet;
import com.google.inject.Injector;
import com.motorolasolutions.emdk.proxyframework.DeviceSettingsService;
import com.motorolasolutions.emdk.proxyframework.ISettingsService;
import com.sec.enterprise.knox.EnterpriseKnoxManager;
import com.symbol.proxyapi.bridge.CertInstaller;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

import net.quaritor.comm.CommMessage;
import net.quaritor.comm.MessageDispatcher;
import net.quaritor.comm.MessageType;
import net.quaritor.mobicontrol.agent.AgentConfigurationStorage;
import net.quaritor.mobicontrol.agent.DeviceConfiguration;
import net.quaritor.mobicontrol.agent.DeviceModel;
import net.quaritor.mobicontrol.agent.Vendor;
import net.quaritor.mobicontrol.admin.AgentDeviceAdminReceiver;
import net.quaritor.mobicontrol.certificate.CertificateInstallActivity;
import net.quaritor.mobicontrol.ds.message.DsMessage;
import net.quaritor.mobicontrol.email.AfwExchangeModule;
import net.quaritor.mobicontrol.lockdown.kiosk.AfwKioskFloatingButtonService;
import net.quaritor.mobicontrol.messagebus.Message;
import net.quaritor.mobicontrol.messagebus.MessageBus;
import net.quaritor.mobicontrol.pendingaction.PendingAction;
import net.quaritor.mobicontrol.pendingaction.PendingActionManager;
import net.quaritor.mobicontrol.pendingaction.PendingActionType;
import net.quaritor.mobicontrol.remotecontrol.NativeScreenEngineWrapper;
import net.quaritor.mobicontrol.remotecontrol.RcModuleType;
import net.quaritor.mobicontrol.script.ScriptRunner;
import net.quaritor.mobicontrol.settings.SectionName;
import net.quaritor.mobicontrol.settings.SettingValue;
import net.quaritor.mobicontrol.settings.SettingsStorage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowDisplay;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowServiceManager;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.shadows.ShadowUsageStatsManager;

import static org.robolectric.Shadows.shadowOf;

/**
 * Boots the agent as Android would and plays the host's part: the device profile
 * (-Dprofile="VENDOR MODEL SDK [RC_TYPE]") is stored before onCreate, then each line of the input
 * file (-Dinput=FILE) is delivered:
 *   broadcast ACTION [key=value ...]   a system broadcast through the manifest's receivers
 *   post DESTINATION [ACTION]          a message-bus post
 *   setting SECTION KEY [VALUE]        a setting the management server pushes (no value: empty)
 *   script COMMAND [ARGUMENT ...]      a script line, run on a worker thread as the agent's commands
 *                                      run; its result printed when it ends
 *   sms FROM TEXT                      an SMS arrives (ordered SMS_RECEIVED broadcast); says
 *                                      whether the messaging app got it
 *   button click|long|drag [DX DY]     the user touches the kiosk floating button; says where it
 *                                      is and which screen opened
 *   pending ACTION_TYPE                the user takes up the first pending action of the type; says
 *                                      what opened (its package, or the action of an implicit intent)
 *   lock secure|none                   the user sets or removes the secure screen lock (the agent's
 *                                      admin hears the password change where it is an active admin)
 *   install PACKAGE [CONTAINER]        an app is installed, or into the Knox container of that id
 *   installer ok|cancel                the user installs, or cancels, in the system's installer that
 *                                      the agent's last install screen opened
 *   devicecert FILE ALIAS              a CA certificate installed outside the agent, in the device's
 *                                      own store (Zebra's CertInstaller)
 *   rotate ROTATION                    the device turned to a Surface rotation (0-3)
 *   rc OPERATION [VALUE]               the remote viewer drives the screen engine: start, pause,
 *                                      resume, stop, ack, scale, quality, colour; frames printed
 *   network mobile|wifi|dun connected|disconnected   a connectivity change
 *   traffic UID RX TX [wifi]           bytes a uid received and sent, counted by the device
 *   foreground PACKAGE/CLASS           an activity comes to the foreground; what the agent starts is printed
 *   server TYPE [TEXT|@FILE ...]       a message from the management server (texts, file bytes)
 * The device has a storage (mount) service with a primary emulated volume and a removable card, which
 * the app's storage queries see too (DeviceStorage); Samsung devices have the Knox enterprise service
 * and the agent as active device admin, Motorola/Zebra ones the EMDK settings service, which acts on
 * that card. The device starts with a secure lock screen and has a network statistics service. What the agent sends to
 * the management server, and each change of a Samsung device's application policy, is printed.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = AgentStart.DeviceApplication.class, shadows = {DeviceCertificateStore.class, DeviceStorage.class, DeviceStorage.Volumes.class})
public class AgentStart {
    // The action of the ordered SMS broadcast; receiveSms registers its messaging-app receiver for
    // it at priority 0.
    private static final String SMS_RECEIVED = "android.provider.Telephony.SMS_RECEIVED";
    // The action of the agent's install-screen intent, which finishInstaller looks for among the
    // started activities.
    private static final String CERTIFICATE_INSTALL = "net.quaritor.mobicontrol.CERTIFICATE_INSTALL";
    /** The kiosk floating button service while it runs. */
    private static ServiceController<AfwKioskFloatingButtonService> kioskButton;

    /** The device: its profile and its system services exist before the agent starts. */
    public static class DeviceApplication extends EnterpriseApplication {
        public static final String GMAIL = "com.google.android.gm";
        /**
         * The mount service reports these two volume paths, and the card path is also the one the
         * settings service acts on.
         */
        public static final String PRIMARY_VOLUME = "/storage/emulated/0";
        public static final String CARD_VOLUME = "/storage/sdcard1";

        /**
         * Field initialisers run when the application object is constructed, before onCreate, so
         * the settings service can be given the mount service and the card path.
         */
        public final DeviceMountService mountService = new DeviceMountService();
        public final DeviceSettingsService settingsService = new DeviceSettingsService(mountService, CARD_VOLUME);
        public final DeviceNetworkStatsService networkStats = new DeviceNetworkStatsService();
        /**
         * Set only for MOTOROLA and ZEBRA profiles; start prints the settings service only when it
         * is set.
         */
        private boolean hasSettingsService;

        /**
         * A property that is empty, blank or starts with "$" falls back to "GENERIC GENERIC 35",
         * which is vendor, model and SDK level with no remote-control type.
         */
        protected String profile() {
            final String profile = System.getProperty("profile", "");
            return profile.trim().isEmpty() || profile.startsWith("$") ? "GENERIC GENERIC 35" : profile;
        }

        @Override
        public void onCreate() {
            // Prints every android.util.Log line of the agent to standard output.
            ShadowLog.stream = System.out;
            // Must run before any agent state is built, because statics such as BaseApplication's
            // state outlive the application object between runs in one JVM.
            newProcess();
            // The words are vendor, model, SDK level and an optional RC type: "GENERIC GENERIC 35"
            // gives GENERIC, GENERIC, 35 and NONE. An unknown name makes valueOf throw
            // IllegalArgumentException, a non-number makes parseInt throw NumberFormatException,
            // and fewer than three words throw ArrayIndexOutOfBoundsException.
            final String[] parts = profile().trim().split("\\s+");
            final DeviceConfiguration device = new DeviceConfiguration(Vendor.valueOf(parts[0]), DeviceModel.valueOf(parts[1]),
                    Integer.parseInt(parts[2]), parts.length > 3 ? RcModuleType.valueOf(parts[3]) : RcModuleType.NONE);
            // Stored before super.onCreate, so the agent reads this profile when it starts.
            new AgentConfigurationStorage(this).setConfiguration(device);
            if (device.getVendor() == Vendor.SAMSUNG) {
                final ShadowContextImpl context = Shadow.extract(getBaseContext());
                // Registered under "enterprise_policy", the same name that start looks up, so only
                // SAMSUNG profiles get their application-policy changes printed.
                context.setSystemService("enterprise_policy", new EnterpriseDeviceManager(this));
                // The agent is an active admin from the start, so a lock change is forwarded to
                // its receiver by deliver's lock branch.
                shadowOf(getSystemService(DevicePolicyManager.class)).setActiveAdmin(new ComponentName(this, AgentDeviceAdminReceiver.class));
            }
            // Every profile starts with a secure lock screen, which a "lock" input line can
            // change.
            shadowOf(getSystemService(KeyguardManager.class)).setIsDeviceSecure(true);
            // Both volumes are added before the service is published, so every query sees both of
            // them.
            mountService.addVolume(PRIMARY_VOLUME, true, false);
            mountService.addVolume(CARD_VOLUME, false, true);
            // Published under "mount" and "netstats", so code that fetches those services through
            // ServiceManager gets these objects.
            ShadowServiceManager.addBinderService("mount", IMountService.class, mountService);
            ShadowServiceManager.addBinderService("netstats", INetworkStatsService.class, networkStats.asService());
            if (device.getVendor() == Vendor.MOTOROLA || device.getVendor() == Vendor.ZEBRA) {
                hasSettingsService = true;
                // Makes the service resolvable by its interface's action and bindable: binding
                // that intent with this component returns settingsService directly.
                final ComponentName component = new ComponentName("com.motorolasolutions.emdk.proxyframework", "SettingsService");
                final IntentFilter filter = new IntentFilter(ISettingsService.class.getName());
                shadowOf(getPackageManager()).addServiceIfNotPresent(component);
                shadowOf(getPackageManager()).addIntentFilterForService(component, filter);
                shadowOf(this).setComponentNameAndServiceForBindServiceForIntent(
                        new Intent(ISettingsService.class.getName()).setComponent(component), component, settingsService);
            }
            // A managed device gets the agent as device owner and a managed profile gets it as
            // profile owner, and both get the two apps with launcher screens.
            if (device.getDeviceModel() == DeviceModel.AFW_MANAGED_DEVICE || device.getDeviceModel() == DeviceModel.AFW_MANAGED_PROFILE) {
                final ComponentName admin = new ComponentName(this, AgentDeviceAdminReceiver.class);
                if (device.getDeviceModel() == DeviceModel.AFW_MANAGED_DEVICE) {
                    shadowOf(getSystemService(DevicePolicyManager.class)).setDeviceOwner(admin);
                } else {
                    shadowOf(getSystemService(DevicePolicyManager.class)).setProfileOwner(admin);
                }
                installApp(GMAIL);
                installApp(AfwExchangeModule.EMAIL_APP);
            }
            // The agent's own startup runs only after the whole device is in place.
            super.onCreate();
            // The two listeners print everything sent to the two outgoing destinations: DsMessage
            // text as it is, and dispatcher messages decoded by describe.
            getInjectorAsync(injector -> injector.getInstance(MessageBus.class).registerListener(DsMessage.DESTINATION,
                    message -> System.out.println("to management server: " + message.getExtras().getString(DsMessage.TEXT))));
            getInjectorAsync(injector -> injector.getInstance(MessageBus.class).registerListener(MessageDispatcher.DESTINATION,
                    message -> System.out.println("to management server: " + describe(message.getExtras().getInt(MessageDispatcher.TYPE),
                            message.getExtras().getByteArray(MessageDispatcher.PAYLOAD)))));
        }

        /** Installs an app with a launcher screen. */
        public void installApp(final String app) {
            // The launcher activity is named PACKAGE.Main, and addActivityIfNotPresent keeps a
            // repeated install from adding it twice.
            final ComponentName main = new ComponentName(app, app + ".Main");
            final IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
            launcher.addCategory(Intent.CATEGORY_LAUNCHER);
            shadowOf(getPackageManager()).addActivityIfNotPresent(main);
            shadowOf(getPackageManager()).addIntentFilterForActivity(main, launcher);
        }

        /** Each run is a fresh process: no application state is left from an earlier one. */
        private static void newProcess() {
            try {
                // Clears BaseApplication's static state, so this run builds its own instead of
                // inheriting one from an earlier test in the same JVM.
                final Field state = BaseApplication.class.getDeclaredField("state");
                state.setAccessible(true);
                state.set(null, null);
                kioskButton = null;
                // LocalBroadcastManager keeps a process-wide singleton tied to the context it was
                // first created with; clearing it makes the next getInstance create one for this
                // application.
                final Field localBroadcasts = LocalBroadcastManager.class.getDeclaredField("mInstance");
                localBroadcasts.setAccessible(true);
                localBroadcasts.set(null, null);
                // The screen engine wrapper's static instance is cleared too, so "rc" lines drive
                // an engine made in this run.
                final Field engine = NativeScreenEngineWrapper.class.getDeclaredField("nativeScreenEngineWrapper");
                engine.setAccessible(true);
                engine.set(null, null);
            } catch (final ReflectiveOperationException e) {
                // If any of these fields is missing, the run stops here instead of carrying state
                // over.
                throw new IllegalStateException(e);
            }
        }
    }

    @Test
    public void start() throws IOException {
        // The cast holds because @Config names DeviceApplication as the application class.
        final DeviceApplication application = (DeviceApplication) RuntimeEnvironment.getApplication();
        // Forces the injector to be built now, and idle then runs what startup posted before the
        // first input line is delivered.
        BaseApplication.getInjector();
        idle();
        final String input = System.getProperty("input", "");
        // The same rule as for the profile: a path that is empty or starts with "$" means no
        // input, and a missing file throws an IOException out of the test.
        final List<String> lines = input.isEmpty() || input.startsWith("$")
                ? Collections.<String>emptyList() : Files.readAllLines(Paths.get(input), StandardCharsets.UTF_8);
        // Present only for SAMSUNG profiles; policy holds the last printed policy text, so each
        // change is printed once, right after the line that caused it.
        final Object enterprise = application.getSystemService("enterprise_policy");
        String policy = enterprise == null ? "" : ((EnterpriseDeviceManager) enterprise).getApplicationPolicy().toString();
        for (final String line : lines) {
            if (!line.trim().isEmpty() && !line.trim().startsWith("#")) {
                System.out.println("> " + line.trim());
                System.out.println(deliver(line.trim()));
                // Policies are compared by their string form, so a change shows only when toString
                // changes.
                if (enterprise != null && !policy.equals(((EnterpriseDeviceManager) enterprise).getApplicationPolicy().toString())) {
                    policy = ((EnterpriseDeviceManager) enterprise).getApplicationPolicy().toString();
                    System.out.println("application policy: " + policy);
                }
            }
        }
        // hasSettingsService is private to the nested class but readable here, because both belong
        // to the same top-level class.
        if (application.hasSettingsService) {
            System.out.println("device settings service: " + application.settingsService);
        }
        // onTerminate lets the agent shut down, and the final idle runs what that posted, started
        // or stopped.
        application.onTerminate();
        idle();
    }

    /** Delivers one input line as the host would, and says what came of it. */
    static String deliver(final String line) {
        // Splits the trimmed line on whitespace; words after the first are read without length
        // checks, so a line that lacks an argument throws ArrayIndexOutOfBoundsException.
        final String[] words = line.split("\\s+");
        final Injector injector = BaseApplication.getInjector();
        // Most branches leave outcome empty, so start prints an empty line for them.
        String outcome = "";
        if ("broadcast".equals(words[0])) {
            final Intent intent = new Intent(words[1]);
            for (int i = 2; i < words.length; i++) {
                // The split limit of 2 keeps any further '=' in the value: "url=a=b" gives the key
                // "url" and the value "a=b", and a word without '=' throws.
                final String[] pair = words[i].split("=", 2);
                intent.putExtra(pair[0], pair[1]);
            }
            // Every extra is a string, and the broadcast reaches the receivers registered with
            // Robolectric, manifest ones included.
            RuntimeEnvironment.getApplication().sendBroadcast(intent);
        } else if ("post".equals(words[0])) {
            // The optional third word is the message's action, and null is passed when it is
            // missing.
            injector.getInstance(MessageBus.class).post(Message.create(words[1], words.length > 2 ? words[2] : null));
        } else if ("setting".equals(words[0])) {
            final SectionName name = SectionName.of(words[1], words[2]);
            final SettingsStorage storage = injector.getInstance(SettingsStorage.class);
            // Split again with a limit of 4 so the value keeps its inner spaces: "setting S K a b"
            // stores "a b".
            final String[] parts = line.split("\\s+", 4);
            storage.setValue(name, SettingValue.of(parts.length > 3 ? parts[3] : ""));
            // Reads the value back, so the outcome shows what storage actually kept.
            outcome = name + " = " + storage.getValue(name);
        } else if ("script".equals(words[0])) {
            final ScriptRunner runner = injector.getInstance(ScriptRunner.class);
            final String[] result = new String[1];
            // substring(6) drops the six characters of "script" from the trimmed line, and the
            // one-element array lets the lambda hand back its result.
            final Thread worker = new Thread(() -> result[0] = runner.run(line.substring(6).trim()).toString(), "script");
            worker.start();
            // The main looper keeps being idled every 10 ms while the script runs, so a script
            // that waits on main-thread work can still finish.
            while (worker.isAlive()) {
                idle();
                pause(10);
            }
            // If the script throws, the worker dies with result[0] still null, and start prints
            // "null".
            outcome = result[0];
        } else if ("lock".equals(words[0])) {
            final Context context = RuntimeEnvironment.getApplication();
            // Only the word "secure" makes the lock secure; any other word removes it.
            shadowOf(context.getSystemService(KeyguardManager.class)).setIsDeviceSecure("secure".equals(words[1]));
            final ComponentName admin = new ComponentName(context, AgentDeviceAdminReceiver.class);
            // Like the system, this sends the password change explicitly to the admin component,
            // and only while that component is an active admin.
            if (context.getSystemService(DevicePolicyManager.class).isAdminActive(admin)) {
                context.sendBroadcast(new Intent(DeviceAdminReceiver.ACTION_PASSWORD_CHANGED).setComponent(admin));
            }
        } else if ("installer".equals(words[0])) {
            outcome = finishInstaller("ok".equals(words[1]));
        } else if ("devicecert".equals(words[0])) {
            try {
                // words[1] is the certificate file and words[2] the alias; the certificate goes to
                // the device's own store, not through the agent.
                CertInstaller.getInstanceBlocking(RuntimeEnvironment.getApplication(), 0)
                        .installCACertificate(words[2], Files.readAllBytes(Paths.get(words[1])), "KeyStore");
            } catch (final IOException e) {
                // Only a failure to read the file is reported; the installer's own failures are
                // not caught here.
                outcome = "cannot read " + words[1];
            }
        } else if ("install".equals(words[0])) {
            final DeviceApplication device = (DeviceApplication) RuntimeEnvironment.getApplication();
            // Registers the launcher activity first; a third word is parsed as a container id, and
            // the package is added to that container.
            device.installApp(words[1]);
            if (words.length > 2) {
                EnterpriseKnoxManager.getInstance(device).addContainerPackage(Integer.parseInt(words[2]), words[1]);
            }
        } else if ("sms".equals(words[0])) {
            // The text is everything after the sender, spaces included: "sms 123 hi there" gives
            // sender "123" and text "hi there".
            outcome = receiveSms(words[1], line.split("\\s+", 3).length > 2 ? line.split("\\s+", 3)[2] : "");
        } else if ("button".equals(words[0])) {
            // DX and DY are read only when both are given; with one or neither, the gesture uses
            // 0, 0.
            outcome = touchButton(words[1], words.length > 3 ? Integer.parseInt(words[2]) : 0,
                    words.length > 3 ? Integer.parseInt(words[3]) : 0);
        } else if ("pending".equals(words[0])) {
            final PendingActionManager actions = injector.getInstance(PendingActionManager.class);
            // valueOf throws on an unknown type name.
            final List<PendingAction> pending = actions.getPendingActionsByType(PendingActionType.valueOf(words[1]));
            if (!pending.isEmpty()) {
                // Clears earlier started activities, only when there is something to take up, so
                // the peek below sees only what this action opened.
                shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
            }
            // Only the first pending action of the type is executed, and a false result from
            // execute is reported as "no worker".
            outcome = pending.isEmpty() ? "nothing pending" : pending.get(0) + ": " + (actions.execute(pending.get(0)) ? "taken up" : "no worker");
            idle();
            // peek leaves the intent queued, so a later "installer" line can still find it.
            final Intent opened = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity();
            // An implicit intent has no component, so its action is shown instead.
            outcome += opened == null ? "" : ", opened " + (opened.getComponent() == null ? opened.getAction() : opened.getComponent().getPackageName());
        } else if ("rotate".equals(words[0])) {
            rotate(Integer.parseInt(words[1]));
        } else if ("rc".equals(words[0])) {
            outcome = remoteControl(injector.getInstance(NativeScreenEngineWrapper.class), words[1],
                    words.length > 2 ? Integer.parseInt(words[2]) : 0);
        } else if ("network".equals(words[0])) {
            // Any word other than wifi or dun counts as mobile, and the state is connected only
            // for the exact word "connected".
            final int type = "wifi".equals(words[1]) ? ConnectivityManager.TYPE_WIFI
                    : "dun".equals(words[1]) ? ConnectivityManager.TYPE_MOBILE_DUN : ConnectivityManager.TYPE_MOBILE;
            final boolean connected = "connected".equals(words[2]);
            // Subtype 0, marked as available, and connected only when the change is a connection.
            final NetworkInfo info = ShadowNetworkInfo.newInstance(connected ? NetworkInfo.DetailedState.CONNECTED
                    : NetworkInfo.DetailedState.DISCONNECTED, type, 0, true, connected);
            final Context context = RuntimeEnvironment.getApplication();
            // A disconnect clears the active network, so queries made after the broadcast see
            // none, while the broadcast's extra still describes the lost network.
            shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(connected ? info : null);
            context.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(ConnectivityManager.EXTRA_NETWORK_INFO, info));
        } else if ("traffic".equals(words[0])) {
            ((DeviceApplication) RuntimeEnvironment.getApplication()).networkStats.addTraffic(words.length < 5,
                    Integer.parseInt(words[1]), Long.parseLong(words[2]), Long.parseLong(words[3]));
        } else if ("foreground".equals(words[0])) {
            // unflattenFromString needs PACKAGE/CLASS; without a slash it returns null, and the
            // next line then throws.
            final ComponentName component = ComponentName.unflattenFromString(words[1]);
            // Records a MOVE_TO_FOREGROUND usage event stamped with the current time, which the
            // agent can read from UsageStatsManager.
            shadowOf((UsageStatsManager) RuntimeEnvironment.getApplication().getSystemService(Context.USAGE_STATS_SERVICE))
                    .addEvent(ShadowUsageStatsManager.EventBuilder.buildEvent().setPackage(component.getPackageName())
                            .setClass(component.getClassName()).setTimeStamp(System.currentTimeMillis())
                            .setEventType(UsageEvents.Event.MOVE_TO_FOREGROUND).build());
            // Cleared first, so the activity read below is one started in reaction to this event.
            shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
            // A real wait of 800 ms without idling, giving work on other threads time to see the
            // event; anything started after it is missed.
            pause(800);
            final Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            outcome = started == null ? "" : "started " + started;
        } else if ("server".equals(words[0])) {
            // The TYPE word is a numeric message code, and payload turns the remaining words into
            // bytes.
            injector.getInstance(MessageDispatcher.class).receive(Integer.parseInt(words[1]), payload(words));
        } else {
            outcome = "unknown input: " + line;
        }
        // Every input ends by draining the looper and the started services, so the next line meets
        // a settled agent.
        idle();
        return outcome;
    }

    /**
     * The user ends the system's installer that the agent's install screen (the last one started)
     * opened: installed (ok) or cancelled.
     */
    static String finishInstaller(final boolean installed) {
        Intent screen;
        // Takes started activities off the queue until one carries the install screen's action;
        // the others are discarded, and if none matches the queue is left empty.
        do {
            screen = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        } while (screen != null && !CERTIFICATE_INSTALL.equals(screen.getAction()));
        if (screen == null) {
            return "no install screen";
        }
        final Intent system = installThroughTheSystem(screen, installed);
        // The outcome names the system installer's action and the name extra that the agent put on
        // it.
        return system.getAction() + " " + system.getStringExtra(KeyChain.EXTRA_NAME) + (installed ? ": installed" : ": cancelled");
    }

    /** The agent's install screen opens the system's installer, which the user ends; returns what it opened. */
    static Intent installThroughTheSystem(final Intent screen, final boolean installed) {
        // setup takes the agent's install activity through create, start and resume with the
        // recorded intent, and during that it starts the system's installer.
        final CertificateInstallActivity activity = Robolectric.buildActivity(CertificateInstallActivity.class, screen).setup().get();
        final Intent system = shadowOf(activity).getNextStartedActivity();
        // Delivers the installer's result to the activity as if the user had finished: RESULT_OK
        // for "ok", RESULT_CANCELED otherwise, with no data.
        shadowOf(activity).receiveResult(system, installed ? Activity.RESULT_OK : Activity.RESULT_CANCELED, null);
        idle();
        try {
            // Submits an empty task to the agent's executor and waits for it, so work queued there
            // earlier, such as what handling the result queued, has been taken up before this
            // returns.
            BaseApplication.getInjector().getInstance(ExecutorService.class).submit(() -> { }).get();
        } catch (final InterruptedException | ExecutionException e) {
            throw new IllegalStateException(e);
        }
        return system;
    }

    /** Sends an SMS as the radio would; the messaging app hears the broadcast after the agent. */
    static String receiveSms(final String from, final String text) {
        // A one-element array lets the anonymous receiver set the flag.
        final boolean[] delivered = new boolean[1];
        final BroadcastReceiver messagingApp = new BroadcastReceiver() {
            @Override
            public void onReceive(final Context context, final Intent intent) {
                delivered[0] = true;
            }
        };
        final IntentFilter filter = new IntentFilter(SMS_RECEIVED);
        // Priority 0 puts the messaging app after any receiver with a higher priority in the
        // ordered broadcast, so if such a receiver aborts the broadcast, the flag stays false.
        filter.setPriority(0);
        RuntimeEnvironment.getApplication().registerReceiver(messagingApp, filter);
        // The extras have the shape of the platform's SMS broadcast: an array of PDUs and the
        // "3gpp" format.
        final Intent intent = new Intent(SMS_RECEIVED).putExtra("pdus", new Object[]{smsDeliverPdu(from, text)}).putExtra("format", "3gpp");
        RuntimeEnvironment.getApplication().sendOrderedBroadcast(intent, null);
        idle();
        // Unregistered afterwards, so the next "sms" line starts with a fresh flag and a single
        // receiver.
        RuntimeEnvironment.getApplication().unregisterReceiver(messagingApp);
        return delivered[0] ? "passed on to the messaging app" : "kept from the messaging app";
    }

    /** A GSM SMS-DELIVER PDU: no service centre, the sender's number, a 7-bit text. */
    static byte[] smsDeliverPdu(final String from, final String text) {
        final ByteArrayOutputStream pdu = new ByteArrayOutputStream();
        // A zero length for the service-centre field.
        pdu.write(0x00);
        pdu.write(0x04);
        // The address length counts digits before any padding: "12345" writes 5.
        pdu.write(from.length());
        pdu.write(0x81);
        // An odd-length number is padded with F so the digits pair up, and each pair is written
        // low digit first: "12345" becomes "12345F", which gives 0x21, 0x43 and 0xF5.
        final String digits = from.length() % 2 == 0 ? from : from + "F";
        for (int i = 0; i < digits.length(); i += 2) {
            pdu.write(Character.digit(digits.charAt(i + 1), 16) << 4 | Character.digit(digits.charAt(i), 16));
        }
        pdu.write(0x00);
        pdu.write(0x00);
        pdu.writeBytes(new byte[]{0x52, 0x21, 0x51, 0x20, 0x00, 0x00, 0x00});
        try {
            // A character outside the GSM 7-bit alphabet raises EncodeException, which is rethrown
            // unchecked.
            pdu.writeBytes(GsmAlphabet.stringToGsm7BitPacked(text));
        } catch (final EncodeException e) {
            throw new IllegalArgumentException(e);
        }
        return pdu.toByteArray();
    }

    /** Touches the kiosk floating button as a user would. */
    static String touchButton(final String gesture, final int dx, final int dy) {
        // The shadow window manager records the views added to windows, and the floating button is
        // taken to be the last of them.
        final List<View> views = ((ShadowWindowManagerImpl) Shadow.extract(
                RuntimeEnvironment.getApplication().getSystemService(Context.WINDOW_SERVICE))).getViews();
        if (views.isEmpty()) {
            return "no floating button";
        }
        final View button = views.get(views.size() - 1);
        // All events share one down time, and the later ones are offset by 50 and 100 ms, so the
        // sequence reads as one gesture.
        final long time = SystemClock.uptimeMillis();
        // The finger goes down at (0, 0) and up at (DX, DY); a click with no offsets stays in
        // place, and a drag also moves in between.
        button.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, 0, 0, 0));
        if ("long".equals(gesture)) {
            // For a long press, the main looper's clock is advanced past the long-press timeout
            // before the release, so callbacks posted on ACTION_DOWN with that delay run first.
            ShadowLooper.idleMainLooper(ViewConfiguration.getLongPressTimeout() + 100, TimeUnit.MILLISECONDS);
        } else if ("drag".equals(gesture)) {
            button.dispatchTouchEvent(MotionEvent.obtain(time, time + 50, MotionEvent.ACTION_MOVE, dx, dy, 0));
        }
        button.dispatchTouchEvent(MotionEvent.obtain(time, time + 100, MotionEvent.ACTION_UP, dx, dy, 0));
        // Lets delayed main-thread work that follows the release run before the position and the
        // opened screen are read.
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        // x and y are the window position kept in the button's layout params.
        final WindowManager.LayoutParams params = (WindowManager.LayoutParams) button.getLayoutParams();
        final Intent opened = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        return "button at (" + params.x + ", " + params.y + ")" + (opened == null ? "" : ", opened " + opened.getComponent().getClassName());
    }

    /** Turns the display, its sides swapped between portrait and landscape, and tells the agent. */
    private static void rotate(final int rotation) {
        final Display display = ShadowDisplay.getDefaultDisplay();
        final Point size = new Point();
        display.getRealSize(size);
        // Odd rotations (1 and 3) are landscape, and even ones are portrait.
        final boolean landscape = rotation % 2 == 1;
        // Width and height are swapped only when the display's current shape disagrees with the
        // target: a 480x800 display turned to rotation 1 becomes 800x480, and turning it on to 3
        // then leaves it unchanged.
        if (landscape == size.y > size.x) {
            shadowOf(display).setWidth(size.y);
            shadowOf(display).setHeight(size.x);
            shadowOf(display).setRealWidth(size.y);
            shadowOf(display).setRealHeight(size.x);
        }
        // The rotation that getRotation on this display now returns.
        shadowOf(display).setRotation(rotation);
        // Copies the current configuration and changes only its orientation, then calls the
        // application's onConfigurationChanged directly, because Robolectric sends no
        // configuration change by itself.
        final Configuration configuration = new Configuration(RuntimeEnvironment.getApplication().getResources().getConfiguration());
        configuration.orientation = landscape ? Configuration.ORIENTATION_LANDSCAPE : Configuration.ORIENTATION_PORTRAIT;
        RuntimeEnvironment.getApplication().onConfigurationChanged(configuration);
    }

    /** Runs one remote-viewer operation; says which frames the engine sent and its rotation. */
    private static String remoteControl(final NativeScreenEngineWrapper engine, final String operation, final int value) {
        final StringBuilder frames = new StringBuilder();
        // The callback is set before every operation and records each frame's size and byte count,
        // so the outcome lists only the frames delivered during this call.
        engine.setScreenCallback((data, width, height) ->
                frames.append("frame ").append(width).append('x').append(height).append(", ").append(data.length).append(" bytes\n"));
        switch (operation) {
            case "start": engine.start(); break;
            case "pause": engine.pause(); break;
            case "resume": engine.resume(); break;
            case "stop": engine.stop(); break;
            case "ack": engine.ackReceived(); break;
            // The value matters only for scale, quality and colour, and it is 0 when the word is
            // missing.
            case "scale": engine.setScale(value); break;
            case "quality": engine.setQuality(value); break;
            case "colour": engine.setColorReduction(value); break;
            default: return "unknown remote-control operation: " + operation;
        }
        // The engine's rotation is read after the operation, so it reflects any earlier "rotate"
        // line.
        return frames + "rotation " + engine.getRotation();
    }

    /** A server message's payload: each text as a string, each @FILE as the file's bytes. */
    private static byte[] payload(final String[] words) {
        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (DataOutputStream out = new DataOutputStream(bytes)) {
            // Starts at index 2, after the word "server" and the type code.
            for (int i = 2; i < words.length; i++) {
                if (words[i].startsWith("@")) {
                    // File bytes are written raw, with no length prefix, while text words go
                    // through writeUTF, which adds a two-byte length first: "hi" becomes 00 02 68
                    // 69.
                    out.write(Files.readAllBytes(Paths.get(words[i].substring(1))));
                } else {
                    out.writeUTF(words[i]);
                }
            }
        } catch (final IOException e) {
            // An unreadable @FILE stops the delivery with an unchecked exception.
            throw new IllegalArgumentException(e);
        }
        return bytes.toByteArray();
    }

    /** A message to the management server: its traffic records, its strings, or its size. */
    static String describe(final int type, final byte[] payload) {
        try {
            // Traffic-stats requests are decoded as a run of records, and every other type is read
            // as strings through CommMessage.
            if (type == MessageType.TEM_STATS_REQUEST.getCode()) {
                final StringBuilder records = new StringBuilder("traffic records");
                final DataInputStream in = new DataInputStream(new ByteArrayInputStream(payload));
                // Each record is read as a long that is skipped, then tx, rx, an int and two
                // strings; rx is printed before tx even though tx is read first.
                while (in.available() > 0) {
                    in.readLong();
                    final long tx = in.readLong();
                    final long rx = in.readLong();
                    records.append(String.format(" [network %d %s %s rx=%d tx=%d]", in.readInt(), in.readUTF(), in.readUTF(), rx, tx));
                }
                return records.toString();
            }
            return "message " + type + " " + new CommMessage(type, payload).readStrings();
        } catch (final IOException | RuntimeException e) {
            return "message " + type + " of " + payload.length + " bytes";
        }
    }

    static void pause(final long millis) {
        try {
            Thread.sleep(millis);
        } catch (final InterruptedException e) {
            // Restores the interrupt flag instead of swallowing it, so callers can still see the
            // interruption.
            Thread.currentThread().interrupt();
        }
    }

    /** Runs what the main looper holds and each service the agent started. */
    static void idle() {
        // Queued main-looper tasks run first, because they may start or stop services.
        ShadowLooper.idleMainLooper();
        Intent started;
        // Robolectric only records startService calls, so each recorded start is played out here
        // and the looper idled after it, letting a service that starts another be handled in the
        // same pass; starts of any other service are taken off the queue and dropped.
        while ((started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            if (BroadcastService.class.getName().equals(started.getComponent().getClassName())) {
                // A BroadcastService start gets a freshly built instance whose onHandleIntent runs
                // on this thread, one instance per intent.
                Robolectric.buildService(BroadcastService.class, started).create().get().onHandleIntent(started);
            } else if (AfwKioskFloatingButtonService.class.getName().equals(started.getComponent().getClassName())) {
                // The kiosk button service is created once and kept in the static field, and later
                // starts only send another start command to the same instance.
                if (kioskButton == null) {
                    kioskButton = Robolectric.buildService(AfwKioskFloatingButtonService.class, started).create();
                }
                kioskButton.startCommand(0, 1);
            }
            ShadowLooper.idleMainLooper();
        }
        // Of the recorded stops, only the kiosk button service is torn down, and the field is
        // cleared so that a later start creates it anew.
        while ((started = shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService()) != null) {
            if (kioskButton != null && AfwKioskFloatingButtonService.class.getName().equals(started.getComponent().getClassName())) {
                kioskButton.destroy();
                kioskButton = null;
            }
            ShadowLooper.idleMainLooper();
        }
    }
}
