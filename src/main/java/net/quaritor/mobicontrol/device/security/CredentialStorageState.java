/*
 * Whether credential storage can be used now (USABLE) or not (LOCKED).
 */
package net.quaritor.mobicontrol.device.security;

public enum CredentialStorageState {
    USABLE,
    LOCKED
}
