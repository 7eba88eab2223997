/*
 * Runs the agent under Robolectric with a chosen device profile and sends it settings and scripts
 * through AgentStart.deliver. It then checks the answers, the settings store, the SD-card manager
 * and the device settings service. The application class sets the profile: the class default is
 * the SDK 21 profile, and single tests switch to a generic profile or to the SDK 23 one.
 * DeviceStorage and its Volumes shadow answer for the storage and mount services. Each test starts
 * its own injector with AgentTestSupport.startedInjector before delivering commands.
 */
package net.quaritor.mobicontrol;

import android.content.ContextWrapper;
import android.content.Intent;

import com.google.inject.Injector;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import net.quaritor.mobicontrol.locale.LocaleChangeHandler;
import net.quaritor.mobicontrol.logging.Logger;
import net.quaritor.mobicontrol.sdcard.GenericSdCardManager;
import net.quaritor.mobicontrol.sdcard.SdCardManager;
import net.quaritor.mobicontrol.sdcard.SdCardResult;
import net.quaritor.mobicontrol.sdcard.SdCardState;
import net.quaritor.mobicontrol.sdcard.SdCardVolume;
import net.quaritor.mobicontrol.settings.MotorolaSettingsService;
import net.quaritor.mobicontrol.settings.SectionName;
import net.quaritor.mobicontrol.settings.SettingsStorage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import static net.quaritor.mobicontrol.AgentStart.DeviceApplication.CARD_VOLUME;
import static net.quaritor.mobicontrol.AgentStart.DeviceApplication.PRIMARY_VOLUME;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@Config(application = AgentSettingsTest.Motorola.class, shadows = {DeviceStorage.class, DeviceStorage.Volumes.class})
public class AgentSettingsTest {
    // Application used by tests without their own @Config. It differs from Motorola23 only in its
    // profile string.
    public static class Motorola extends AgentStart.DeviceApplication {
        @Override
        protected String profile() {
            return "MOTOROLA GENERIC 21";
        }
    }

    // The same profile at SDK level 23, used where usb sharing has never been stored.
    public static class Motorola23 extends AgentStart.DeviceApplication {
        @Override
        protected String profile() {
            return "MOTOROLA GENERIC 23";
        }
    }

    @Test
    @Config(application = AgentTestSupport.Generic.class)
    public void pushedSettingLandsInTheStoreAndUnknownScriptRunsNothing() {
        final Injector injector = AgentTestSupport.startedInjector();

        // The first word after "setting" is the section and the second is the key. The rest,
        // spaces included, is the value, so the reply reads Section.Key = value.
        assertEquals("Agent.Name = kiosk 7", AgentStart.deliver("setting Agent Name kiosk 7"));
        assertEquals("kiosk 7", injector.getInstance(SettingsStorage.class).getValue(SectionName.of("Agent", "Name")).getString().get());
        // On the generic profile the sdcard script runs nothing and answers FAILED.
        assertEquals("FAILED", AgentStart.deliver("script sdcard mount"));
        // Without a value, the stored value reads as null.
        assertEquals("A.B = null", AgentStart.deliver("setting A B"));
        final String files = "/Android/data/" + RuntimeEnvironment.getApplication().getPackageName() + "/files";
        // On the generic profile each volume's path carries the app's files directory, followed by
        // its state and kind. Lines are joined by newlines.
        assertEquals(PRIMARY_VOLUME + files + " SD_CARD_MOUNTED emulated\n" + CARD_VOLUME + files + " SD_CARD_MOUNTED removable",
                AgentStart.deliver("script list_volumes"));
    }

    @Test
    @Config(application = AgentTestSupport.Generic.class)
    public void noPrimaryMountWhileSharedStorageIsUnavailable() throws Exception {
        // getExternalFilesDir returns null here, as it does while shared storage is unavailable.
        final ContextWrapper unavailable = new ContextWrapper(RuntimeEnvironment.getApplication()) {
            @Override
            public File getExternalFilesDir(final String type) {
                return null;
            }
        };

        assertNull(new GenericSdCardManager(unavailable, new Logger("test", null)).getPrimaryMount());
    }

    @Test
    public void volumeScriptsListAndFormatThroughTheMountService() {
        AgentTestSupport.startedInjector();

        // On the default profile the volumes are listed at their bare paths.
        assertEquals(PRIMARY_VOLUME + " SD_CARD_MOUNTED emulated\n" + CARD_VOLUME + " SD_CARD_MOUNTED removable",
                AgentStart.deliver("script list_volumes"));
        // Formatting a mounted card fails.
        assertEquals("FAILED", AgentStart.deliver("script format_volume " + CARD_VOLUME));
    }

    @Test
    public void sdCardManagerOfTheProfileReportsAndChangesVolumes() throws Exception {
        final SdCardManager manager = AgentTestSupport.startedInjector().getInstance(SdCardManager.class);
        final List<String> changes = new ArrayList<>();
        // Counts change notifications from the manager.
        manager.addListener(() -> changes.add("changed"));
        final File card = new File(CARD_VOLUME);

        final List<SdCardVolume> mounts = manager.getMounts();
        assertEquals(2, mounts.size());
        assertEquals(new File(PRIMARY_VOLUME), manager.getPrimaryMount().getPath());
        assertTrue(manager.isEmulated(new File(PRIMARY_VOLUME)));
        assertTrue(manager.isRemovable(card));
        assertFalse(manager.isReadOnly(card));

        // After the card is unmounted, the format script succeeds and its mount result is recorded
        // as succeeded.
        manager.unmount(card, true);
        assertEquals(SdCardState.SD_CARD_UNMOUNTED, manager.getState(card));
        assertTrue(manager.hasUnmountedVolumes());
        assertEquals("OK", AgentStart.deliver("script format_volume " + CARD_VOLUME));
        assertEquals(SdCardResult.SD_CARD_RESULT_SUCCEEDED, manager.getMountResult(card));
        manager.enableUsbShare();
        assertTrue(manager.isUsbShareEnabled());
        manager.disableUsbShare();
        assertFalse(manager.isUsbShareEnabled());
        // Notifications are posted to the main looper, so it is run for a second before they are
        // counted.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals(4, changes.size());
    }

    @Test
    @Config(application = Motorola23.class)
    public void usbShareIsEnabledWhereItWasNeverStored() throws Exception {
        final SdCardManager manager = AgentTestSupport.startedInjector().getInstance(SdCardManager.class);

        // Nothing was stored for usb sharing on this profile, yet enabling still takes effect.
        manager.enableUsbShare();
        assertTrue(manager.isUsbShareEnabled());
    }

    @Test
    public void sdcardScriptAndSettingsReachTheEmdkService() {
        final Injector injector = AgentTestSupport.startedInjector();
        final Motorola device = (Motorola) RuntimeEnvironment.getApplication();

        // The sdcard script fails with no argument and with an unknown one.
        assertEquals("FAILED", AgentStart.deliver("script sdcard"));
        assertEquals("FAILED", AgentStart.deliver("script sdcard eject"));
        // Unmount, format and mount must come in this order. The format succeeds only while the
        // card is unmounted, and the final mount leaves it mounted.
        assertEquals("OK", AgentStart.deliver("script sdcard unmount"));
        assertTrue(AgentStart.deliver("script list_volumes").contains(CARD_VOLUME + " SD_CARD_UNMOUNTED"));
        assertEquals("OK", AgentStart.deliver("script format_volume " + CARD_VOLUME));
        assertEquals("OK", AgentStart.deliver("script sdcard mount"));
        assertTrue(AgentStart.deliver("script list_volumes").contains(CARD_VOLUME + " SD_CARD_MOUNTED"));

        final LocaleChangeHandler locale = injector.getInstance(LocaleChangeHandler.class);
        ShadowLog.clear();
        // Both locale changes succeed, but only one of them writes "Setting locale to" under the
        // agent's log tag.
        assertTrue(locale.changeLocale("en_US"));
        assertTrue(locale.changeLocale("fr_CA"));
        final MotorolaSettingsService service = injector.getInstance(MotorolaSettingsService.class);
        service.setTime(1000L);
        service.setTimeZone("America/Toronto");
        service.updateShortcut('m', new Intent("open.mail"));
        service.setBackgroundDataSetting(true);
        service.setBacklightBrightness(80);
        service.setLocationProviderEnabled("gps", true);

        assertEquals(1, ShadowLog.getLogsForTag("soti").stream().filter(l -> l.msg.contains("Setting locale to")).count());
        // The settings service reports the last value of each call. The locale is fr_CA, the
        // second one set, and the sdcard script left the card mounted.
        assertEquals("DeviceSettingsService{locale=fr_CA, time=1000, timeZone=America/Toronto, shortcuts=[m], "
                + "backgroundData=true, backlight=80, locationProviders={gps=true}, sdCard=mounted}", device.settingsService.toString());
    }
}
