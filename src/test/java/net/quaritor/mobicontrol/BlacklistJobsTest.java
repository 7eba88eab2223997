/*
 * Tests how server-pushed blacklist profiles become disabled packages and components through
 * ApplicationPolicy, and how that state follows rollback, apply, wipe, later pushes, soft blocking
 * and forced polling. AgentStart.deliver feeds text commands into the running agent and returns
 * any resulting output. A "server" command pushes settings, "post" sends a bus message,
 * "broadcast" sends a system broadcast and "foreground" reports a top activity. Each
 * PollBlacklist_<name> prefix names a profile with its own Blocked and Allowed lists.
 */
package net.quaritor.mobicontrol;

import android.app.enterprise.ApplicationPolicy;
import android.content.ComponentName;

import com.google.inject.Injector;

import java.util.Arrays;
import java.util.Collections;

import net.quaritor.mobicontrol.appcontrol.blacklist.manual.ManualBlacklistStorage;
import net.quaritor.mobicontrol.appcontrol.blacklist.manual.TopRunningComponent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@Config(application = BlacklistJobsTest.SamsungMdm5.class)
public class BlacklistJobsTest {
    /**
     * Followed by an action word such as rollback or apply, this posts to the feature destination.
     */
    private static final String FEATURE = "post net.quaritor.mobicontrol.feature ";

    public static class SamsungMdm5 extends AgentStart.DeviceApplication {
        @Override
        protected String profile() {
            return "SAMSUNG SAMSUNG_MDM5 23";
        }
    }

    /**
     * A name that holds a slash is a flattened package/class and is checked as a component; any
     * other name is checked as a package. For example, com.three/com.three.Shop queries the Shop
     * component and com.one queries the package.
     */
    private static boolean launchable(final ApplicationPolicy policy, final String name) {
        return name.contains("/") ? policy.getApplicationComponentState(ComponentName.unflattenFromString(name))
                : policy.getApplicationStateEnabled(name);
    }

    @Test
    public void pushedProfileDisablesLaunchRollbackKeepsItAndWipeForgetsIt() {
        final ApplicationPolicy policy = AgentTestSupport.startedInjector().getInstance(ApplicationPolicy.class);

        AgentStart.deliver("server 23 PollBlacklist_games.Blocked=com.one,com.two.FORCEBLOCK,com.three/com.three.Shop"
                + " PollBlacklist_games.Allowed=com.two/com.two.Help");
        // com.two is disabled although one of its activities is allowed, because it was listed
        // with the FORCEBLOCK suffix.
        for (final String name : Arrays.asList("com.one", "com.two", "com.three/com.three.Shop")) {
            assertFalse(name, launchable(policy, name));
        }
        // Rollback re-enables the apps but keeps the profile, so the later apply blocks com.one
        // again; after a wipe, apply has nothing left to block.
        AgentStart.deliver(FEATURE + "rollback");
        assertTrue(launchable(policy, "com.one") && launchable(policy, "com.three/com.three.Shop"));
        AgentStart.deliver(FEATURE + "apply");
        assertFalse(launchable(policy, "com.one"));
        AgentStart.deliver("post net.quaritor.mobicontrol.agentWipe");
        AgentStart.deliver(FEATURE + "apply");
        assertTrue(launchable(policy, "com.one") && launchable(policy, "com.two"));
    }

    @Test
    public void changedProfileChangesTheDifferenceAndForceBlockReplacesItsPackage() {
        final Injector injector = AgentTestSupport.startedInjector();
        final ApplicationPolicy policy = injector.getInstance(ApplicationPolicy.class);
        AgentStart.deliver("server 23 PollBlacklist_games.Blocked=com.one,com.two PollBlacklist_games.Allowed=com.two/com.two.Help"
                + " PollBlacklist_work.Blocked=com.five");

        // Unlike in the first test, a plain com.two entry plus an allowed com.two activity leaves
        // the package enabled.
        assertTrue("an allowed activity leaves its package launchable here", launchable(policy, "com.two"));
        // The log is cleared so the check below sees only what the second push wrote.
        ShadowLog.clear();
        // Only the games profile is resent. com.one drops out and is re-enabled, com.two loses its
        // allowed activity and is disabled, and the work profile keeps com.five blocked.
        AgentStart.deliver("server 23 PollBlacklist_games.Blocked=com.two,com.four,com.four.FORCEBLOCK PollBlacklist_games.Allowed=");
        assertTrue(launchable(policy, "com.one"));
        assertFalse(launchable(policy, "com.two") || launchable(policy, "com.four") || launchable(policy, "com.five"));
        assertFalse("the unchanged profile is left alone", ShadowLog.getLogsForTag("soti").stream()
                .anyMatch(l -> l.msg.contains("enable (") && l.msg.contains("com.five")));
        // The stored list is in alphabetical order rather than push order, and plain com.four is
        // absent because its FORCEBLOCK entry replaces it.
        assertEquals(Arrays.asList("com.five", "com.four.FORCEBLOCK", "com.two"),
                injector.getInstance(ManualBlacklistStorage.class).readBlockedActivities());
    }

    @Test
    public void softBlockingProfilesReplaceTheKnoxPreventStartList() {
        final ApplicationPolicy policy = AgentTestSupport.startedInjector().getInstance(ApplicationPolicy.class);

        // With soft blocking the package goes onto the prevent-start list and stays enabled; the
        // package and its component together yield one entry.
        AgentStart.deliver("server 23 PollBlacklist_chat.SamsungSoftBlocking=1 PollBlacklist_chat.Blocked=com.chat,com.chat/com.chat.Main");
        assertEquals(Collections.singletonList("com.chat"), policy.getPackagesFromPreventStartBlackList());
        assertTrue(launchable(policy, "com.chat"));
        // A second push replaces the list instead of adding to it, even though this push no longer
        // carries the soft-blocking flag.
        AgentStart.deliver("server 23 PollBlacklist_chat.Blocked=com.mail");
        assertEquals(Collections.singletonList("com.mail"), policy.getPackagesFromPreventStartBlackList());
    }

    @Test
    @Config(application = AgentTestSupport.Generic.class)
    public void forcedPollingSendsBlockedForegroundAppsHomeWhileTheScreenIsOn() {
        final Injector injector = AgentTestSupport.startedInjector();
        // Only the kiosk profile forces polling. Its blocked app is sent home when a non-allowed
        // activity comes to the front, while com.game from the other profile is not.
        AgentStart.deliver("server 23 PollBlacklist_kiosk.ForcePolling=1 PollBlacklist_kiosk.Blocked=com.video "
                + "PollBlacklist_kiosk.Allowed=com.video/com.video.Player PollBlacklist_other.Blocked=com.game");

        AgentStart.deliver("foreground com.video/com.video.Player");
        assertEquals(new ComponentName("com.video", "com.video.Player"),
                injector.getInstance(TopRunningComponent.class).getTopRunningComponent().get());
        // A redirect shows up as a HOME-category intent in the output; an empty string means there
        // was none.
        assertTrue(AgentStart.deliver("foreground com.video/com.video.Browse").contains("android.intent.category.HOME"));
        assertEquals("", AgentStart.deliver("foreground com.video/com.video.Player"));
        assertEquals("not force polling", "", AgentStart.deliver("foreground com.game/com.game.Main"));

        // Redirects pause while the screen is off and resume after SCREEN_ON.
        AgentStart.deliver("broadcast android.intent.action.SCREEN_OFF");
        assertEquals("", AgentStart.deliver("foreground com.video/com.video.Browse"));
        AgentStart.deliver("broadcast android.intent.action.SCREEN_ON");
        assertTrue(AgentStart.deliver("foreground com.video/com.video.Browse").contains("android.intent.category.HOME"));

        // Emptying the kiosk Blocked list ends the redirects.
        AgentStart.deliver("server 23 PollBlacklist_kiosk.Blocked=");
        assertEquals("", AgentStart.deliver("foreground com.video/com.video.Browse"));
    }
    @Test
    @Config(application = AgentTestSupport.Generic.class)
    public void plusAgentOnLollipopDisablesLaunchThroughThePackageManager() {
        AgentTestSupport.startedInjector();
        final android.content.pm.PackageManager packageManager = RuntimeEnvironment.getApplication().getPackageManager();
        final ComponentName shop = new ComponentName("com.three", "com.three.Shop");

        AgentStart.deliver("server 23 PollBlacklist_games.Blocked=com.three/com.three.Shop");
        // On the Generic profile the component is disabled through the PackageManager, and the
        // wipe returns it to DEFAULT rather than ENABLED.
        assertEquals(android.content.pm.PackageManager.COMPONENT_ENABLED_STATE_DISABLED, packageManager.getComponentEnabledSetting(shop));
        AgentStart.deliver("post net.quaritor.mobicontrol.agentWipe");
        assertEquals(android.content.pm.PackageManager.COMPONENT_ENABLED_STATE_DEFAULT, packageManager.getComponentEnabledSetting(shop));
    }
}
