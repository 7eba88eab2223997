/*
 * Keeps a persistent restore-required flag in private SharedPreferences. On each startup event it
 * sets the flag when the credential storage is not unlocked while records exist. The flag then
 * survives restarts until clearRestoreRequired removes it.
 */
package net.quaritor.mobicontrol.certificate;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.inject.Inject;
import com.google.inject.Singleton;

import net.quaritor.mobicontrol.device.security.DeviceCredentialManager;
import net.quaritor.mobicontrol.messagebus.EventFilter;
import net.quaritor.mobicontrol.messagebus.EventTriggers;
import net.quaritor.mobicontrol.messagebus.Managed;

/**
 * Remembers that the certificates must be restored: when the agent starts and finds the credential
 * storage unusable while it has installed certificates, the storage has lost them.
 */
@Managed
@Singleton
public class CertificateUnlockState {
    private static final String PREFERENCES = "certificate_unlock_state";
    private static final String RESTORE_REQUIRED = "restore_required";

    private final SharedPreferences preferences;
    private final DeviceCredentialManager credentialManager;
    private final CertificateMetadataStore metadataStore;

    @Inject
    public CertificateUnlockState(final Context context, final DeviceCredentialManager credentialManager,
                                  final CertificateMetadataStore metadataStore) {
        this.preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        this.credentialManager = credentialManager;
        this.metadataStore = metadataStore;
    }

    /**
     * Invoked through the message bus on the startup event. It only ever sets the flag and never
     * clears it, so a later start with unlocked storage keeps a pending restore.
     */
    @EventTriggers(@EventFilter("net.quaritor.mobicontrol.lifecycle.startup"))
    public void checkStorage() {
        if (!credentialManager.isCredentialStorageUnlocked() && !metadataStore.getCertificates().isEmpty()) {
            // apply writes to disk asynchronously, but isRestoreRequired sees the new value at
            // once.
            preferences.edit().putBoolean(RESTORE_REQUIRED, true).apply();
        }
    }

    public boolean isRestoreRequired() {
        // Defaults to false when the flag was never set or has been removed.
        return preferences.getBoolean(RESTORE_REQUIRED, false);
    }

    public void clearRestoreRequired() {
        preferences.edit().remove(RESTORE_REQUIRED).apply();
    }
}
