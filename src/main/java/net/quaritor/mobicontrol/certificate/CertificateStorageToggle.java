/*
 * Switches a certificate storage on or off and reports its current state.
 */
package net.quaritor.mobicontrol.certificate;

public interface CertificateStorageToggle {
    void setEnabled(boolean enable);
    boolean isEnabled();
}
