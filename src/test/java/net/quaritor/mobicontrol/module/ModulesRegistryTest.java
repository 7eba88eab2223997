/*
 * Tests how ModulesRegistry picks one Guice module per @FeatureModule name for a
 * DeviceConfiguration. A module is skipped when its API level, vendor or model filter does not
 * match. Among those left, the most specific wins: a model filter beats a vendor filter, a vendor
 * filter beats an API filter, and a higher API minimum beats a lower one. A feature whose name the
 * switch predicate rejects is left out.
 */
package net.quaritor.mobicontrol.module;

import com.google.inject.AbstractModule;
import com.google.inject.Module;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import net.quaritor.mobicontrol.agent.DeviceConfiguration;
import net.quaritor.mobicontrol.agent.DeviceModel;
import net.quaritor.mobicontrol.agent.Vendor;
import net.quaritor.mobicontrol.remotecontrol.RcModuleType;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class ModulesRegistryTest {
    @FeatureModule("f")
    public static class Plain extends AbstractModule {
    }

    @FeatureModule("f")
    @ApiLevelFilter(min = 17)
    public static class Api17 extends AbstractModule {
    }

    @FeatureModule("f")
    @ApiLevelFilter(min = 23)
    public static class Api23 extends AbstractModule {
    }

    @FeatureModule("f")
    @VendorFilter(Vendor.SAMSUNG)
    public static class Samsung extends AbstractModule {
    }

    @FeatureModule("f")
    @VendorFilter(Vendor.SAMSUNG)
    @DeviceModelFilter(DeviceModel.SAMSUNG_MDM5)
    public static class SamsungMdm5 extends AbstractModule {
    }

    @FeatureModule("g")
    public static class Other extends AbstractModule {
    }

    /**
     * All candidates share feature "f" except Other. The expected results list features in this
     * same order, f first and then g.
     */
    private static final List<Class<? extends Module>> MODULES =
            Arrays.asList(Plain.class, Api17.class, Api23.class, Samsung.class, SamsungMdm5.class, Other.class);

    private static List<Class<? extends Module>> select(final Vendor vendor, final DeviceModel model, final int sdk, final String off) {
        // Each feature name is checked against the switch predicate; with off null, equals returns
        // false for every name, so every feature stays on.
        return new ModulesRegistry(MODULES, name -> !name.equals(off))
                .select(new DeviceConfiguration(vendor, model, sdk, RcModuleType.NONE));
    }

    @Test
    public void mostSpecificMatchWinsPerFeature() {
        // At level 16 neither API filter matches, so only the unfiltered Plain is left. At 22
        // Api17 matches, and at 23 Api23 wins over Api17.
        assertEquals(Arrays.asList(Plain.class, Other.class), select(Vendor.GENERIC, DeviceModel.GENERIC, 16, null));
        assertEquals(Arrays.asList(Api17.class, Other.class), select(Vendor.GENERIC, DeviceModel.GENERIC, 22, null));
        assertEquals(Arrays.asList(Api23.class, Other.class), select(Vendor.GENERIC, DeviceModel.GENERIC, 23, null));
        // A Samsung device at level 23 matches Api17, Api23 and Samsung, and the vendor filter
        // wins. SamsungMdm5 needs the MDM5 model, so it does not match here.
        assertEquals(Arrays.asList(Samsung.class, Other.class), select(Vendor.SAMSUNG, DeviceModel.SAMSUNG_MDM4, 23, null));
        assertEquals(Arrays.asList(SamsungMdm5.class, Other.class), select(Vendor.SAMSUNG, DeviceModel.SAMSUNG_MDM5, 23, null));
    }

    @Test
    public void featureSwitchedOffIsLeftOut() {
        // Switching "f" off drops even its best match, so only Other is selected.
        assertEquals(Collections.singletonList(Other.class), select(Vendor.SAMSUNG, DeviceModel.SAMSUNG_MDM5, 23, "f"));
    }
}
