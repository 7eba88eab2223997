/*
 * Checks that proxy, URL-list and bookmark settings delivered to the agent reach the Chrome
 * package as application restrictions under a profile owner, and that an agent wipe overwrites
 * them. Each test stages settings with "setting" commands and only sees them in the restrictions
 * Bundle after the feature "apply" post, so the order is stage, apply, then read. The wipe post is
 * delivered last and the same Bundle is re-read to see the replacement values.
 */
package net.quaritor.mobicontrol;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.os.Bundle;

import net.quaritor.mobicontrol.admin.AgentDeviceAdminReceiver;
import net.quaritor.mobicontrol.chrome.ChromeRestrictionManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(application = VpnJobsTest.Afw.class)
public class ChromeConfigurationTest {
    /**
     * Each field is built per test instance from the Robolectric application, so every test gets
     * its own shadowed policy manager.
     */
    private final Context context = RuntimeEnvironment.getApplication();
    private final ComponentName admin = new ComponentName(context, AgentDeviceAdminReceiver.class);
    private final DevicePolicyManager devicePolicyManager = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);

    /**
     * Must run before the injector starts: the admin is made profile owner first, so the agent
     * starts up already managing a profile and can write restrictions.
     */
    @Before
    public void profileOwner() {
        shadowOf(devicePolicyManager).setProfileOwner(admin);
        AgentTestSupport.startedInjector();
    }

    /**
     * Re-reads the restrictions on every call, so an assertion made after an apply or wipe sees
     * the latest Bundle and not one fetched earlier.
     */
    private Bundle chrome() {
        return devicePolicyManager.getApplicationRestrictions(admin, ChromeRestrictionManager.CHROME_PACKAGE);
    }

    @Test
    public void proxySettingsBecomeChromeRestrictionsAndWipePushesDirect() {
        // Mode 3 is published as "fixed_servers", and in that mode the PAC URL is left out even
        // though it was staged.
        AgentStart.deliver("setting ChromeProxy ProxyMode 3");
        AgentStart.deliver("setting ChromeProxy ProxyServer proxy.example.com:8080");
        AgentStart.deliver("setting ChromeProxy ProxyPacUrl http://example.com/proxy.pac");
        AgentStart.deliver("setting ChromeProxy ProxyBypassList *.local");
        // Until this post the four staged settings have no effect on Chrome.
        AgentStart.deliver("post net.quaritor.mobicontrol.feature apply");
        assertEquals("fixed_servers", chrome().getString("ProxyMode"));
        assertEquals("proxy.example.com:8080", chrome().getString("ProxyServer"));
        assertFalse(chrome().containsKey("ProxyPacUrl"));
        assertEquals("*.local", chrome().getString("ProxyBypassList"));

        // Only the mode changes here; the PAC URL staged earlier is still stored and now appears,
        // because mode 2 is a mode that publishes it.
        AgentStart.deliver("setting ChromeProxy ProxyMode 2");
        AgentStart.deliver("post net.quaritor.mobicontrol.feature apply");
        assertEquals("http://example.com/proxy.pac", chrome().getString("ProxyPacUrl"));

        // A wipe does not merely remove keys: ProxyMode is rewritten to "direct" while the bypass
        // list is dropped.
        AgentStart.deliver("post net.quaritor.mobicontrol.agentWipe");
        assertEquals("direct", chrome().getString("ProxyMode"));
        assertFalse(chrome().containsKey("ProxyBypassList"));
    }

    @Test
    public void urlListsAndBookmarksBecomeJsonAndWipePushesEmptyLists() {
        // BlackCount is 3 but no Black1 is set, so the published list has only the two entries
        // present; a missing index is skipped rather than written as empty.
        AgentStart.deliver("setting UrlBlacklist BlackCount 3");
        AgentStart.deliver("setting UrlBlacklist Black0 games.example.com");
        AgentStart.deliver("setting UrlBlacklist Black2 video.example.com");
        AgentStart.deliver("setting UrlBlacklist WhiteCount 1");
        AgentStart.deliver("setting UrlBlacklist White0 intranet.example.com");
        // Count 2 with no Name1 means the second bookmark, which has only a URL, is left out of
        // ManagedBookmarks.
        AgentStart.deliver("setting Bookmarks Count 2");
        AgentStart.deliver("setting Bookmarks Name0 Wiki");
        // The embedded quotes check that values are escaped when written into the JSON string.
        AgentStart.deliver("setting Bookmarks Url0 https://wiki.example.com/?q=\"a\"");
        AgentStart.deliver("setting Bookmarks Url1 https://nameless.example.com");
        AgentStart.deliver("post net.quaritor.mobicontrol.feature apply");

        assertEquals("[\"games.example.com\",\"video.example.com\"]", chrome().getString("URLBlacklist"));
        assertEquals("[\"intranet.example.com\"]", chrome().getString("URLWhitelist"));
        // The bookmark object is written with a space after the comma, so the expected string must
        // match that exact form.
        assertEquals("[{\"name\":\"Wiki\", \"url\":\"https://wiki.example.com/?q=\\\"a\\\"\"}]", chrome().getString("ManagedBookmarks"));

        // Wiped lists become the JSON empty array "[]" rather than being removed.
        AgentStart.deliver("post net.quaritor.mobicontrol.agentWipe");
        assertEquals("[]", chrome().getString("URLBlacklist"));
        assertEquals("[]", chrome().getString("URLWhitelist"));
    }
}
