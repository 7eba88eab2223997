/*
 * Runs remote-control capture on a generic level-30 profile that uses media projection and checks
 * what each "rc" command reports: the frame size and byte count sent, then the rotation. Frames
 * are 4 bytes per pixel, 320x470x4 being 601600, until the colour depth is lowered. An
 * acknowledgement asks for the next frame, and pause or stop leave only the rotation line.
 */
package net.quaritor.mobicontrol;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBuild;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
@Config(application = RemoteControlJobsTest.MediaProjection.class)
public class RemoteControlJobsTest {
    /**
     * The trailing profile token selects the media projection capture module.
     */
    public static class MediaProjection extends AgentStart.DeviceApplication {
        @Override
        protected String profile() {
            return "GENERIC GENERIC 30 ANDROID_MEDIA_PROJECTION";
        }
    }

    @Test
    public void theViewerStartsPausesResumesScalesAndStopsTheCapture() {
        AgentTestSupport.startedInjector();
        // 320 times 470 at 4 bytes per pixel gives 601600 bytes.
        assertEquals("frame 320x470, 601600 bytes\nrotation 0", AgentStart.deliver("rc start"));
        AgentStart.deliver("rc scale 50");
        AgentStart.deliver("rc colour 16");
        AgentStart.deliver("rc quality 60");
        // Scale 50 halves each side to 160x235, and 16-bit colour uses 2 bytes per pixel: 37600
        // pixels times 2 is 75200.
        assertEquals("frame 160x235, 75200 bytes\nrotation 0", AgentStart.deliver("rc ack"));
        AgentStart.deliver("rc pause");
        // While paused an ack returns no frame, only the rotation.
        assertEquals("rotation 0", AgentStart.deliver("rc ack"));
        assertEquals("frame 160x235, 75200 bytes\nrotation 0", AgentStart.deliver("rc resume"));
        AgentStart.deliver("rotate 1");
        // Rotation 1 swaps the frame to 235x160; scale and colour settings persist, so the byte
        // count is unchanged.
        assertEquals("frame 235x160, 75200 bytes\nrotation 1", AgentStart.deliver("rc ack"));
        AgentStart.deliver("rc stop");
        assertEquals("rotation 1", AgentStart.deliver("rc ack"));
    }

    @Test
    public void theRotationFixComesFromSettingsBeforeTheListOfKnownDevices() {
        // Pins the reported manufacturer and model so the orientation-fix key built from them is
        // "samsung_SCH-I800".
        ShadowBuild.setManufacturer("samsung");
        ShadowBuild.setModel("SCH-I800");
        AgentTestSupport.startedInjector();
        AgentStart.deliver("setting RcOrientationFix samsung_SCH-I800 UPSIDEDOWN");
        AgentStart.deliver("rc start");
        AgentStart.deliver("rotate 1");
        // The UPSIDEDOWN fix adds two quarter turns, so display rotation 1 is reported as 3 and
        // the frame is 470x320.
        assertEquals("frame 470x320, 601600 bytes\nrotation 3", AgentStart.deliver("rc ack"));
        AgentStart.deliver("rc stop");

        // A NONE entry in settings wins over any built-in entry for this device, so rotation 0
        // leaves the frame upright.
        AgentStart.deliver("setting RcOrientationFix samsung_SCH-I800 NONE");
        AgentStart.deliver("rotate 0");
        AgentStart.deliver("rc start");
        assertEquals("frame 320x470, 601600 bytes\nrotation 0", AgentStart.deliver("rc ack"));
    }
}
