/*
 * Turns a fixed list of candidate module classes into the modules to install for one device.
 * select filters each class by its annotations and by ProcessorSettings, and keeps one winner per
 * feature by a numeric specificity score. createModules then instantiates the winners through
 * reflection.
 */
package net.quaritor.mobicontrol.module;

import android.content.Context;

import com.google.inject.Module;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.quaritor.mobicontrol.agent.DeviceConfiguration;
import net.quaritor.mobicontrol.processor.ProcessorSettings;

/**
 * The feature modules known to a process. For a device it picks, per feature name, the module
 * whose vendor, model and SDK level filters match most specifically (a model filter counts more
 * than a vendor filter, which counts more than an SDK filter; then the higher minimum SDK wins),
 * and skips features that the processor settings switch off.
 */
public class ModulesRegistry {
    /**
     * The order sets the outcome of ties: when two candidates score equally, the one listed first
     * keeps the feature.
     */
    private final List<Class<? extends Module>> modules;
    private final ProcessorSettings processorSettings;

    public ModulesRegistry(final List<Class<? extends Module>> modules, final ProcessorSettings processorSettings) {
        this.modules = modules;
        this.processorSettings = processorSettings;
    }

    public List<Class<? extends Module>> select(final DeviceConfiguration device) {
        // Keyed by feature name; the LinkedHashMap keeps each feature at the position of its first
        // accepted module, because replacing a value does not reorder it.
        final Map<String, Class<? extends Module>> chosen = new LinkedHashMap<>();
        for (final Class<? extends Module> type : modules) {
            // Every candidate must carry FeatureModule; without it getAnnotation returns null and
            // this line throws NullPointerException.
            final String feature = type.getAnnotation(FeatureModule.class).value();
            if (!matches(type, device) || !processorSettings.isEnabled(feature)) {
                continue;
            }
            final Class<? extends Module> current = chosen.get(feature);
            if (current == null || specificity(type) > specificity(current)) {
                chosen.put(feature, type);
            }
        }
        return new ArrayList<>(chosen.values());
    }

    public List<Module> createModules(final Context context, final DeviceConfiguration device) {
        final List<Module> created = new ArrayList<>();
        for (final Class<? extends Module> type : select(device)) {
            created.add(instantiate(type, context));
        }
        return created;
    }

    /**
     * An absent annotation imposes no condition, and every present one must hold; the SDK range
     * includes both ends, so min 26 and max 30 admit SDK 26 through 30.
     */
    private static boolean matches(final Class<?> type, final DeviceConfiguration device) {
        final VendorFilter vendors = type.getAnnotation(VendorFilter.class);
        final DeviceModelFilter models = type.getAnnotation(DeviceModelFilter.class);
        final ApiLevelFilter api = type.getAnnotation(ApiLevelFilter.class);
        return (vendors == null || Arrays.asList(vendors.value()).contains(device.getVendor()))
                && (models == null || Arrays.asList(models.value()).contains(device.getDeviceModel()))
                && (api == null || device.getSdkVersion() >= api.min() && device.getSdkVersion() <= api.max());
    }

    /**
     * Each filter flag sits above bit 32, so the int minimum SDK can never outweigh a flag: model
     * 4, vendor 2, SDK 1, plus min. A vendor-only module scores 2<<32 = 8589934592 and beats an
     * SDK-only one with min 21 (4294967296 + 21); a model filter alone (4<<32) beats vendor plus
     * SDK (3<<32 + min).
     */
    private static long specificity(final Class<?> type) {
        final ApiLevelFilter api = type.getAnnotation(ApiLevelFilter.class);
        return (type.isAnnotationPresent(DeviceModelFilter.class) ? 4L << 32 : 0)
                + (type.isAnnotationPresent(VendorFilter.class) ? 2L << 32 : 0)
                + (api == null ? 0 : (1L << 32) + api.min());
    }

    /**
     * Prefers a public constructor taking Context, then a public no-argument one. Any reflection
     * failure, including an exception thrown by the constructor itself, becomes an
     * IllegalStateException naming the class.
     */
    private static Module instantiate(final Class<? extends Module> type, final Context context) {
        try {
            try {
                return type.getConstructor(Context.class).newInstance(context);
            } catch (final NoSuchMethodException e) {
                return type.getConstructor().newInstance();
            }
        } catch (final NoSuchMethodException | InstantiationException | IllegalAccessException | InvocationTargetException e) {
            throw new IllegalStateException("cannot create feature module " + type.getName(), e);
        }
    }
}
