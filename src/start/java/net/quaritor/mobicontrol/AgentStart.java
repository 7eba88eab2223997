package net.quaritor.mobicontrol;

import android.app.enterprise.EnterpriseDeviceManager;
import android.content.Intent;

import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.List;

import net.quaritor.mobicontrol.agent.AgentConfigurationStorage;
import net.quaritor.mobicontrol.agent.DeviceConfiguration;
import net.quaritor.mobicontrol.agent.DeviceModel;
import net.quaritor.mobicontrol.agent.Vendor;
import net.quaritor.mobicontrol.messagebus.Message2;
import net.quaritor.mobicontrol.messagebus.MessageBus;
import net.quaritor.mobicontrol.remotecontrol.RcModuleType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import static org.robolectric.Shadows.shadowOf;

/**
 * Boots the agent as Android would and plays the host's part: the device profile
 * (-Dprofile="VENDOR MODEL SDK [RC_TYPE]") is stored before onCreate, then each line of the input
 * file (-Dinput=FILE) is delivered:
 *   broadcast ACTION [key=value ...]   a system broadcast through the manifest's receivers
 *   post DESTINATION [ACTION]          a message-bus post
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = AgentStart.DeviceApplication.class)
public class AgentStart {

    /** The device: its profile and its system services exist before the agent starts. */
    public static class DeviceApplication extends EnterpriseApplication {
        protected String profile() {
            final String profile = System.getProperty("profile", "");
            return profile.trim().isEmpty() || profile.startsWith("$") ? "GENERIC GENERIC 35" : profile;
        }

        @Override
        public void onCreate() {
            ShadowLog.stream = System.out;
            newProcess();
            final String[] p = profile().trim().split("\\s+");
            final DeviceConfiguration device = new DeviceConfiguration(Vendor.valueOf(p[0]), DeviceModel.valueOf(p[1]),
                    Integer.parseInt(p[2]), p.length > 3 ? RcModuleType.valueOf(p[3]) : RcModuleType.NONE);
            new AgentConfigurationStorage(this).setConfiguration(device);
            if (device.getVendor() == Vendor.SAMSUNG) {
                final ShadowContextImpl context = Shadow.extract(getBaseContext());
                context.setSystemService("enterprise_policy", new EnterpriseDeviceManager(this));
            }
            super.onCreate();
        }

        /** Each run is a fresh process: no application state is left from an earlier one. */
        private static void newProcess() {
            try {
                final Field state = BaseApplication.class.getDeclaredField("state");
                state.setAccessible(true);
                state.set(null, null);
            } catch (final ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    @Test
    public void start() throws IOException {
        final DeviceApplication application = (DeviceApplication) RuntimeEnvironment.getApplication();
        final MessageBus bus = BaseApplication.getInjector().getInstance(MessageBus.class);
        idle();
        final String input = System.getProperty("input", "");
        final List<String> lines = input.isEmpty() || input.startsWith("$")
                ? Collections.<String>emptyList() : Files.readAllLines(Paths.get(input), StandardCharsets.UTF_8);
        for (final String line : lines) {
            final String[] words = line.trim().split("\\s+");
            if (line.trim().isEmpty() || line.trim().startsWith("#")) {
                continue;
            }
            System.out.println("> " + line.trim());
            if ("broadcast".equals(words[0])) {
                final Intent intent = new Intent(words[1]);
                for (int i = 2; i < words.length; i++) {
                    final String[] pair = words[i].split("=", 2);
                    if ("data".equals(pair[0])) {
                        intent.setData(android.net.Uri.parse(pair[1]));
                    } else {
                        intent.putExtra(pair[0], pair[1]);
                    }
                }
                application.sendBroadcast(intent);
            } else if ("post".equals(words[0])) {
                bus.post(Message2.create(words[1], words.length > 2 ? words[2] : null));
            } else {
                System.out.println("unknown input: " + line);
            }
            idle();
        }
        application.onTerminate();
        idle();
    }

    /** Runs what the main looper holds and each service the agent started. */
    static void idle() {
        ShadowLooper.idleMainLooper();
        Intent started;
        while ((started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            if (BroadcastService.class.getName().equals(started.getComponent().getClassName())) {
                Robolectric.buildService(BroadcastService.class, started).create().get().onHandleIntent(started);
            }
            ShadowLooper.idleMainLooper();
        }
    }
}
