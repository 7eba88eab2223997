/*
 * Exercises the floating button shown while lockdown is enabled, on a managed device at level 28.
 * The "button" commands report the button's position, and a click also names the kiosk activity it
 * opened. Positions are in a frame centred on the display, with half-extents 148 by 223 in
 * portrait: after a drag the button snaps to whichever of the four sides is nearest and is clamped
 * to the display. A long press flips the stored Lockdown AdminMode value, and disabling lockdown
 * removes the button.
 */
package net.quaritor.mobicontrol;

import android.view.View;
import android.view.ViewGroup;

import com.google.inject.Injector;

import net.quaritor.mobicontrol.settings.SectionName;
import net.quaritor.mobicontrol.settings.SettingsStorage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
@Config(application = KioskButtonTest.AfwDevice.class)
public class KioskButtonTest {
    /**
     * Suffix a click reply carries when it opened the kiosk activity.
     */
    private static final String KIOSK = ", opened net.quaritor.mobicontrol.lockdown.kiosk.KioskActivity";

    public static class AfwDevice extends AgentStart.DeviceApplication {
        @Override
        protected String profile() {
            return "GOOGLE AFW_MANAGED_DEVICE 28";
        }
    }

    /** A window manager that refuses the app overlay windows, as without the permission. */
    @Implements(className = "android.view.WindowManagerImpl", isInAndroidSdk = false)
    public static class OverlayDenied extends ShadowWindowManagerImpl {
        /**
         * Throwing SecurityException from addView is how the shadow denies every overlay window;
         * the test then checks the agent still answers and can turn lockdown off without failing.
         */
        @Override
        @Implementation
        public void addView(final View view, final ViewGroup.LayoutParams params) {
            throw new SecurityException("permission denied for window type");
        }
    }

    @Test
    @Config(shadows = OverlayDenied.class)
    public void withoutOverlayPermissionNoButtonShowsAndTheServiceStopsCleanly() {
        AgentTestSupport.startedInjector();
        AgentStart.deliver("setting Lockdown Enabled 1");
        AgentStart.deliver("script apply lockdown");
        assertEquals("no floating button", AgentStart.deliver("button click"));
        AgentStart.deliver("setting Lockdown Enabled 0");
        AgentStart.deliver("script apply lockdown");
    }

    @Test
    public void theButtonOpensTheKioskTogglesAdminModeSnapsAndFollowsTheDisplay() {
        final Injector injector = AgentTestSupport.startedInjector();
        final SettingsStorage settings = injector.getInstance(SettingsStorage.class);
        assertEquals("no floating button", AgentStart.deliver("button click"));
        AgentStart.deliver("setting Lockdown Enabled 1");
        AgentStart.deliver("script apply lockdown");

        // The button starts on the right side at the vertical centre.
        assertEquals("button at (148, 0)" + KIOSK, AgentStart.deliver("button click"));
        // A long press opens nothing, so its reply lacks the kiosk suffix.
        assertEquals("button at (148, 0)", AgentStart.deliver("button long"));
        assertEquals("1", settings.getValue(SectionName.of("Lockdown", "AdminMode")).toString());
        AgentStart.deliver("button long");
        assertEquals("0", settings.getValue(SectionName.of("Lockdown", "AdminMode")).toString());
        // From (148, 0) the drag reaches (48, 50); the right side is 100 away and the top and
        // bottom about 173, so x snaps back to 148 while y keeps 50.
        assertEquals("button at (148, 50)", AgentStart.deliver("button drag -100 50"));
        AgentStart.deliver("rotate 1");
        // After rotation the half-extents swap; the button stays on the right at 223, and its
        // offset scales with the display, 50 times 148/223 giving about 33.
        assertEquals("button at (223, 33)" + KIOSK, AgentStart.deliver("button click"));

        AgentStart.deliver("setting Lockdown Enabled 0");
        AgentStart.deliver("script apply lockdown");
        assertEquals("no floating button", AgentStart.deliver("button click"));
    }

    @Test
    public void aDragSnapsToTheNearestSideAndStaysOnTheDisplay() {
        AgentTestSupport.startedInjector();
        AgentStart.deliver("setting Lockdown Enabled 1");
        AgentStart.deliver("script apply lockdown");
        // (148, 0) moved by (-148, -200) is (0, -200); the top is only 23 away, so y snaps to -223
        // and x stays 0.
        assertEquals("button at (0, -223)", AgentStart.deliver("button drag -148 -200"));
        // (-200, -253) is clamped to the display, leaving the button in the top-left corner.
        assertEquals("button at (-148, -223)", AgentStart.deliver("button drag -200 -30"));
        // (0, 377) is clamped to y = 223, the bottom side, with x kept at 0.
        assertEquals("button at (0, 223)", AgentStart.deliver("button drag 148 600"));
    }
}
