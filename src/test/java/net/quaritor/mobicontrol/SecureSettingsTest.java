/*
 * Checks which SecureSettingsManager implementation the agent's module registry selects for a
 * given vendor and SDK level. It builds every module the registry creates for a device
 * configuration, keeps only the one whose FeatureModule annotation is "secure-settings", and asks
 * a Guice injector built from that module alone for the manager.
 */
package net.quaritor.mobicontrol;

import android.app.Application;

import com.google.inject.Guice;
import com.google.inject.Module;

import java.util.ArrayList;
import java.util.List;

import net.quaritor.mobicontrol.agent.DeviceConfiguration;
import net.quaritor.mobicontrol.agent.DeviceModel;
import net.quaritor.mobicontrol.agent.Vendor;
import net.quaritor.mobicontrol.logging.Logger;
import net.quaritor.mobicontrol.module.FeatureModule;
import net.quaritor.mobicontrol.remotecontrol.RcModuleType;
import net.quaritor.mobicontrol.settingscontrol.Generic42SecureSettingsManager;
import net.quaritor.mobicontrol.settingscontrol.Generic60SecureSettingsManager;
import net.quaritor.mobicontrol.settingscontrol.GenericSecureSettingsManager;
import net.quaritor.mobicontrol.settingscontrol.PlusMdm22SecureSettingsManager;
import net.quaritor.mobicontrol.settingscontrol.PlusMdm42SecureSettingsManager;
import net.quaritor.mobicontrol.settingscontrol.SecureSettingsManager;
import net.quaritor.mobicontrol.toggle.ToggleProvider;
import net.quaritor.mobicontrol.toggle.ToggleRouter;
import net.quaritor.mobicontrol.toggle.ToggleSettings;
import net.quaritor.mobicontrol.toggle.ToggleStorage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SecureSettingsTest {
    /**
     * Builds its own toggle router over fresh settings and storage, so no agent start-up is
     * needed.
     */
    private static Class<?> managerFor(final Vendor vendor, final int sdk) {
        final Application context = RuntimeEnvironment.getApplication();
        final ToggleRouter toggles = new ToggleRouter(new Logger("test", null),
                new ToggleProvider(new ToggleSettings(context), new ToggleStorage(context)));
        final List<Module> secureSettings = new ArrayList<>();
        // The device model and remote-control type are held fixed, so only vendor and SDK level
        // vary between cases.
        for (final Module module : ModuleRegistryFactory.createRegistryForAgent(toggles)
                .createModules(context, new DeviceConfiguration(vendor, DeviceModel.GENERIC, sdk, RcModuleType.NONE))) {
            if ("secure-settings".equals(module.getClass().getAnnotation(FeatureModule.class).value())) {
                secureSettings.add(module);
            }
        }
        // Exactly one secure-settings module must be produced per configuration; zero or two fail
        // here before any binding is resolved.
        assertEquals(1, secureSettings.size());
        // Only the concrete class of the bound manager is compared, not its behaviour.
        return Guice.createInjector(secureSettings).getInstance(SecureSettingsManager.class).getClass();
    }

    @Test
    public void oneManagerForEachSdkLevelAndVendor() {
        assertEquals(GenericSecureSettingsManager.class, managerFor(Vendor.GENERIC, 16));
        // A Samsung device at level 17 gets the generic level-17 manager.
        assertEquals(Generic42SecureSettingsManager.class, managerFor(Vendor.SAMSUNG, 17));
        assertEquals(Generic60SecureSettingsManager.class, managerFor(Vendor.GENERIC, 30));
        // Motorola at 16 and Zebra at 23 get the PlusMdm managers for their levels rather than the
        // generic ones.
        assertEquals(PlusMdm22SecureSettingsManager.class, managerFor(Vendor.MOTOROLA, 16));
        assertEquals(PlusMdm42SecureSettingsManager.class, managerFor(Vendor.ZEBRA, 23));
    }
}
