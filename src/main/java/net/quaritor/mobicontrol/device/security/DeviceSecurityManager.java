/*
 * Treats credential storage as usable exactly when KeyguardManager reports a secure lock screen,
 * and otherwise sends the user to the system's set-new-password screen. unlockRequested remembers
 * that this screen was shown, so unforced requests do not reopen it until resetStorage.
 */
package net.quaritor.mobicontrol.device.security;

import android.app.KeyguardManager;
import android.app.admin.DevicePolicyManager;
import android.content.Context;
import android.content.Intent;

import com.google.inject.Inject;
import com.google.inject.Singleton;

import net.quaritor.mobicontrol.logging.Logger;

/**
 * Credential storage is usable while the device has a secure lock screen; the user is asked to set
 * one up to unlock it.
 */
@Singleton
public class DeviceSecurityManager implements DeviceCredentialManager {
    private final Context context;
    private final KeyguardManager keyguardManager;
    private final Logger logger;
    /**
     * Set once the password screen has been started; only resetStorage clears it, and both
     * accesses hold this instance's lock.
     */
    private boolean unlockRequested;

    @Inject
    public DeviceSecurityManager(final Context context, final Logger logger) {
        this.context = context;
        this.keyguardManager = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
        this.logger = logger;
    }

    @Override
    public CredentialStorageState getCredentialStorageState() {
        return keyguardManager.isDeviceSecure() ? CredentialStorageState.USABLE : CredentialStorageState.LOCKED;
    }

    @Override
    public boolean isCredentialStorageUnlocked() {
        return getCredentialStorageState() == CredentialStorageState.USABLE;
    }

    @Override
    public synchronized boolean unlockCredentialStorage(final boolean force) {
        if (isCredentialStorageUnlocked()) {
            return true;
        }
        if (force || !unlockRequested) {
            logger.info("[DeviceSecurityManager][unlockCredentialStorage] - asking the user for a device password");
            unlockRequested = true;
            // FLAG_ACTIVITY_NEW_TASK lets the start work from a non-Activity context such as the
            // application context.
            context.startActivity(new Intent(DevicePolicyManager.ACTION_SET_NEW_PASSWORD).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        }
        // Returns false even after prompting, because no password is set yet; callers have to
        // check the state again later.
        return false;
    }

    @Override
    public PasswordRequirement getPasswordRequirement() {
        // Only NONE or REQUIRE_DEVICE_PASSWORD come from here; REQUIRE_STORAGE_PASSWORD never
        // does.
        return isCredentialStorageUnlocked() ? PasswordRequirement.NONE : PasswordRequirement.REQUIRE_DEVICE_PASSWORD;
    }

    /** The storage has no password of its own: the device password unlocks it. */
    @Override
    public String getStoragePassword() {
        return "";
    }

    @Override
    public boolean unlockStorage(final String password) {
        // The password argument is not read; on a device without a secure lock screen this makes
        // an unforced unlock request, so at most one prompt appears until a reset.
        return isCredentialStorageUnlocked() || unlockCredentialStorage(false);
    }

    @Override
    public synchronized void resetStorage() {
        unlockRequested = false;
    }
}
