/*
 * A single-method callback; implementers decide what counts as pending.
 */
package net.quaritor.mobicontrol.certificate;

/**
 * Called when the user is at the device again: what waited for the credential storage is
 * installed.
 */
public interface ScreenCallback {
    void installPendingCertificates();
}
