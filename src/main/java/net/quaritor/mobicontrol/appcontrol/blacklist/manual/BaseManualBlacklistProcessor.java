/*
 * Base for blacklist processors. It keeps the in-memory list of profiles a processor has loaded,
 * lets subclasses drop one by name, and checks packages against that list. Subclasses decide,
 * through the two abstract methods, which stored profiles they manage and how to reset them in
 * storage.
 */
package net.quaritor.mobicontrol.appcontrol.blacklist.manual;

import android.content.Context;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.quaritor.mobicontrol.appcontrol.BlackListProfile;
import net.quaritor.mobicontrol.logging.Logger;

/**
 * Holds the profiles a processor has loaded; subclasses say which stored profiles they manage.
 */
public abstract class BaseManualBlacklistProcessor implements ManualBlacklistProcessor {
    protected final ManualBlacklistStorage settingsStorage;
    protected final Logger logger;
    protected final String className;
    private final Context context;
    private final List<BlackListProfile> profiles = new ArrayList<>();

    protected BaseManualBlacklistProcessor(final Context context, final ManualBlacklistStorage settingsStorage, final Logger logger) {
        this.context = context;
        this.settingsStorage = settingsStorage;
        this.logger = logger;
        // Taken from the runtime class, so each subclass gets its own simple name rather than this
        // base class's name.
        this.className = getClass().getSimpleName();
    }

    protected Context getContext() {
        return context;
    }

    protected List<BlackListProfile> getProfiles() {
        return profiles;
    }

    /** Removes the loaded profile of that name; true when there was one. */
    protected boolean removeProfileIfExists(final String profileName) {
        // Stops at the first match, so when two profiles share a name only one of them is removed
        // per call.
        for (final Iterator<BlackListProfile> it = profiles.iterator(); it.hasNext(); ) {
            if (it.next().name().equals(profileName)) {
                it.remove();
                return true;
            }
        }
        return false;
    }

    @Override
    public synchronized boolean isPackageBlocked(final String packageName) {
        // A package counts as blocked when any enabled profile lists its exact name. Disabled
        // profiles and allow lists play no part here, and an empty list gives false.
        for (final BlackListProfile profile : profiles) {
            if (profile.isEnabled() && profile.getBlockedComponents().contains(packageName)) {
                return true;
            }
        }
        return false;
    }

    protected abstract List<BlackListProfile> getManagedProfileFromStorage();

    protected abstract void resetManagedProfilesInStorage();
}
