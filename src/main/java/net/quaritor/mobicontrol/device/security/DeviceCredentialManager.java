/*
 * Contract for checking, unlocking and resetting the device's credential storage and for saying
 * what password it needs; Guice falls back to DeviceSecurityManager when no other binding exists.
 */
package net.quaritor.mobicontrol.device.security;

import com.google.inject.ImplementedBy;

/**
 * The device's credential storage: whether it can be used and how to make it usable.
 */
@ImplementedBy(DeviceSecurityManager.class)
public interface DeviceCredentialManager {
    CredentialStorageState getCredentialStorageState();

    boolean isCredentialStorageUnlocked();

    /** Asks the user to make the storage usable; a forced request asks even if one is open. */
    boolean unlockCredentialStorage(boolean force);

    PasswordRequirement getPasswordRequirement();

    String getStoragePassword();

    boolean unlockStorage(String password);

    void resetStorage();
}
