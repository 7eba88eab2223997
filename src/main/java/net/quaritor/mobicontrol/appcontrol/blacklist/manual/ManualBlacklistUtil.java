/*
 * String helpers for blacklist names, plus the PackageManager lookups needed to turn a blacklist
 * and a whitelist into concrete components. Names stay plain strings throughout; only the activity
 * form contains a '/'. refineComponentNames brings activities to the flattened ComponentName form
 * that the rest of the code compares against.
 */
package net.quaritor.mobicontrol.appcontrol.blacklist.manual;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Component names of the blacklist: "package", "package.FORCEBLOCK" or an activity
 * "package/class".
 */
public final class ManualBlacklistUtil {
    private static final String FORCE_BLOCK = ".FORCEBLOCK";

    private ManualBlacklistUtil() {
    }

    public static boolean isActivity(final String name) {
        // The '/' must follow at least one character: "com.a/.Main" is an activity, "/Main" is
        // not.
        return name.indexOf('/') > 0;
    }

    /** The package of an activity, or the package a ".FORCEBLOCK" entry names. */
    public static String getPackageName(final String name) {
        if (isActivity(name)) {
            // Example: "com.a/com.a.Main" gives "com.a".
            return name.substring(0, name.indexOf('/'));
        }
        // Example: "com.a.FORCEBLOCK" gives "com.a"; "com.a" is returned unchanged.
        return name.endsWith(FORCE_BLOCK) ? name.substring(0, name.length() - FORCE_BLOCK.length()) : name;
    }

    /** Trimmed, without empty names, activities in their full "package/package.Class" form. */
    public static Set<String> refineComponentNames(final Collection<String> names) {
        final Set<String> refined = new HashSet<>();
        for (final String raw : names) {
            final String name = raw.trim();
            if (isActivity(name)) {
                // Example: "com.a/.Main" becomes "com.a/com.a.Main"; a name the parse rejects is
                // kept in its trimmed form.
                final ComponentName component = ComponentName.unflattenFromString(name);
                refined.add(component == null ? name : component.flattenToString());
            } else if (!name.isEmpty()) {
                refined.add(name);
            }
        }
        return refined;
    }

    /**
     * The components to block, sorted. An entry also allowed is left out. A package with allowed
     * activities is left out too; when expandPackages is set, its other activities are blocked
     * instead, and when it is not, a ".FORCEBLOCK" entry is blocked all the same.
     */
    public static List<String> calculateBlockingComponentsFromBlacklistAndWhitelist(final Context context,
                                                                                 final Collection<String> blacklist,
                                                                                 final Collection<String> whitelist,
                                                                                 final boolean expandPackages) {
        final Set<String> blocking = new HashSet<>();
        for (final String name : blacklist) {
            // An exact string match with a whitelist entry drops the name before any lookup.
            if (whitelist.contains(name)) {
                continue;
            }
            final String packageName = getPackageName(name);
            final Set<String> allowedActivities = new HashSet<>();
            for (final String allowed : whitelist) {
                if (isActivity(allowed) && getPackageName(allowed).equals(packageName)) {
                    allowedActivities.add(allowed);
                }
            }
            // Traced with the whitelist "com.a/com.a.Main": with expandPackages set, blacklist
            // entry "com.a" expands to every other activity of com.a; without it nothing is added,
            // while "com.a.FORCEBLOCK" is added as it stands. An activity name, or a package with
            // no allowed activity, is always added as given.
            if (isActivity(name) || allowedActivities.isEmpty() || !expandPackages && name.endsWith(FORCE_BLOCK)) {
                blocking.add(name);
            } else if (expandPackages) {
                for (final String activity : getActivities(context, packageName)) {
                    // Allowed activities are compared as exact strings, so they exclude an
                    // activity only in the full flattened form that getActivities builds.
                    if (!allowedActivities.contains(activity)) {
                        blocking.add(activity);
                    }
                }
            }
        }
        // The set removes duplicates from overlapping entries, and sorting gives the same order
        // for the same input.
        final List<String> sorted = new ArrayList<>(blocking);
        Collections.sort(sorted);
        return sorted;
    }

    /**
     * Replaces the package in the components by its main (launcher) activity, keeping the package
     * too when asked. Left as it is when the package has no main activity.
     */
    public static void replacePackageToMainActivity(final Context context, final Collection<String> components,
                                                    final String packageName, final boolean keepPackage) {
        // The launch intent is null when the package has no launcher activity or is not installed,
        // and then the components are left as they are.
        final Intent launch = context.getPackageManager().getLaunchIntentForPackage(packageName);
        if (launch != null && launch.getComponent() != null) {
            if (!keepPackage) {
                // With keepPackage set, the package name stays next to its main activity.
                components.remove(packageName);
            }
            components.add(launch.getComponent().flattenToString());
        }
    }

    private static List<String> getActivities(final Context context, final String packageName) {
        final List<String> activities = new ArrayList<>();
        try {
            final PackageInfo info = context.getPackageManager().getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
            // activities is null when the package declares none, which yields an empty list.
            if (info.activities != null) {
                for (final ActivityInfo activity : info.activities) {
                    activities.add(new ComponentName(packageName, activity.name).flattenToString());
                }
            }
        } catch (final PackageManager.NameNotFoundException e) {
            // Not installed: nothing of it to block.
        }
        return activities;
    }
}
