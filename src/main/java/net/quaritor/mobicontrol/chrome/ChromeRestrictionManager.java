/*
 * Merges Chrome's managed configuration from several restriction providers into the single
 * application-restrictions bundle that DevicePolicyManager holds for Chrome. Every write reads the
 * current bundle, swaps out the keys each provider wrote last time, and writes the whole bundle
 * back. appliedKeys is the only state and is shared by apply and sync; both are synchronized so
 * their read-modify-write cycles can't interleave.
 */
package net.quaritor.mobicontrol.chrome;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.os.Bundle;

import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import net.quaritor.mobicontrol.admin.Admin;
import net.quaritor.mobicontrol.logging.Logger;

/**
 * Applies restrictions to Chrome as its application restrictions, through DevicePolicyManager as
 * the profile's owner. A provider's restrictions replace the keys its kind set before and keep the
 * other providers' keys; sync applies every provider's current restrictions.
 */
@Singleton
public class ChromeRestrictionManager {
    public static final String CHROME_PACKAGE = "com.android.chrome";

    private final DevicePolicyManager devicePolicyManager;
    private final ComponentName admin;
    private final Set<RestrictionProvider> providers;
    private final Logger logger;
    /**
     * Keyed by provider class, so two providers of one class share a record. The map starts empty,
     * so the first write after start removes nothing.
     */
    private final Map<Class<?>, Set<String>> appliedKeys = new HashMap<>();

    @Inject
    public ChromeRestrictionManager(final Context context, @Admin final ComponentName admin, final Set<RestrictionProvider> providers,
                          final Logger logger) {
        this.devicePolicyManager = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
        this.admin = admin;
        this.providers = providers;
        this.logger = logger;
    }

    public synchronized void apply(final RestrictionProvider provider) {
        // Starts from what is stored, so keys that no provider wrote are kept.
        final Bundle restrictions = devicePolicyManager.getApplicationRestrictions(admin, CHROME_PACKAGE);
        put(restrictions, provider);
        set(restrictions);
    }

    public synchronized void sync() {
        final Bundle restrictions = devicePolicyManager.getApplicationRestrictions(admin, CHROME_PACKAGE);
        for (final RestrictionProvider provider : providers) {
            put(restrictions, provider);
        }
        set(restrictions);
    }

    /**
     * Example: a provider that last wrote {a, b} and now gives {b, c} gets a removed, b
     * overwritten and c added, and {b, c} is recorded.
     */
    private void put(final Bundle restrictions, final RestrictionProvider provider) {
        final Set<String> previous = appliedKeys.get(provider.getClass());
        if (previous != null) {
            for (final String key : previous) {
                restrictions.remove(key);
            }
        }
        final Bundle current = provider.getRestrictions();
        restrictions.putAll(current);
        // Copies the key set so the record doesn't follow later changes to the provider's bundle.
        appliedKeys.put(provider.getClass(), new HashSet<>(current.keySet()));
    }

    private void set(final Bundle restrictions) {
        devicePolicyManager.setApplicationRestrictions(admin, CHROME_PACKAGE, restrictions);
        logger.info("[ChromeRestrictionManager][set] - Chrome restrictions: %s", restrictions);
    }
}
