/*
 * The value DeviceCredentialManager.getPasswordRequirement returns to callers.
 */
package net.quaritor.mobicontrol.device.security;

/**
 * What the device needs before its credential storage can be used.
 */
public enum PasswordRequirement {
    NONE,
    REQUIRE_DEVICE_PASSWORD,
    REQUIRE_STORAGE_PASSWORD
}
