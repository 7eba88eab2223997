/*
 * Checks how AgentInjectorProvider supplies remote-control modules. For a device configuration it
 * returns the module class that matches the configured RcModuleType at the given SDK level. Its
 * factory maps each type to one module, and a later register replaces the earlier entry. The
 * provider is built with all four constructor arguments null, and both paths work without them.
 */
package net.quaritor.mobicontrol;

import net.quaritor.mobicontrol.agent.DeviceConfiguration;
import net.quaritor.mobicontrol.agent.DeviceModel;
import net.quaritor.mobicontrol.agent.Vendor;
import net.quaritor.mobicontrol.module.DefaultRcModule;
import net.quaritor.mobicontrol.remotecontrol.RcMediaProjectionModule;
import net.quaritor.mobicontrol.remotecontrol.RcModuleFactory;
import net.quaritor.mobicontrol.remotecontrol.RcModuleJellyBean;
import net.quaritor.mobicontrol.remotecontrol.RcModuleLegacy;
import net.quaritor.mobicontrol.remotecontrol.RcModuleType;
import net.quaritor.mobicontrol.remotecontrol.RcSamsungModule;
import net.quaritor.mobicontrol.remotecontrol.RcSonyModule;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class AgentInjectorProviderTest {
    private final AgentInjectorProvider provider = new AgentInjectorProvider(null, null, null, null);

    private Class<?> rcModuleFor(final RcModuleType type, final int sdk) {
        // Vendor and model are fixed to generic so that only the module type and the SDK level
        // vary. The same configuration is passed as both arguments.
        final DeviceConfiguration device = new DeviceConfiguration(Vendor.GENERIC, DeviceModel.GENERIC, sdk, type);
        return provider.enforceRcModule(device, device).getClass();
    }

    @Test
    public void remoteControlModuleFollowsTypeAndSdkLevel() {
        assertEquals(RcSamsungModule.class, rcModuleFor(RcModuleType.SAMSUNG_RC_V1, 23));
        // The SDK level is part of each case: 16 for ANDROID_RC_PLUS and 15 for VIRTUAL_DISPLAY.
        assertEquals(RcModuleJellyBean.class, rcModuleFor(RcModuleType.ANDROID_RC_PLUS, 16));
        assertEquals(RcModuleLegacy.class, rcModuleFor(RcModuleType.VIRTUAL_DISPLAY, 15));
        assertEquals(RcMediaProjectionModule.class, rcModuleFor(RcModuleType.ANDROID_MEDIA_PROJECTION, 21));
        assertEquals(RcSonyModule.class, rcModuleFor(RcModuleType.SONY_DEVICE_CONTROL, 21));
        // NONE gives the default module.
        assertEquals(DefaultRcModule.class, rcModuleFor(RcModuleType.NONE, 21));
    }

    @Test
    public void factoryHoldsOneModulePerType() {
        final RcModuleFactory factory = provider.createRcModuleFactory();

        assertTrue(factory.get(RcModuleType.ANDROID_RC_PLUS) instanceof RcModuleJellyBean);
        assertTrue(factory.get(RcModuleType.VIRTUAL_DISPLAY) instanceof RcModuleLegacy);
        assertTrue(factory.get(RcModuleType.NONE) instanceof DefaultRcModule);
        // Registering a module for a type that already has one replaces it.
        factory.register(RcModuleType.NONE, new RcSonyModule());
        assertTrue(factory.get(RcModuleType.NONE) instanceof RcSonyModule);
    }
}
