/*
 * Installs, removes and checks named credentials; removal tells CA certificates apart through the
 * isCa flag.
 */
package net.quaritor.mobicontrol.certificate;

public interface CredentialStorage {
    boolean removeCredential(String name, boolean isCa);

    boolean isCredentialInstalled(String name);

    boolean installCredential(String name, byte[] certData, CertificateType certificateType, String password);
}
