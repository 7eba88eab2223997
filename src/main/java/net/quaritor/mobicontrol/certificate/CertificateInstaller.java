/*
 * The device-side contract that the worker and the module bind to. Removal addresses a certificate
 * by issuer and serial number, not by alias.
 */
package net.quaritor.mobicontrol.certificate;

import java.util.List;

/**
 * Installs and removes certificates on the device for the profile's storage.
 */
public interface CertificateInstaller {
    boolean installCertificate(String name, byte[] certData, CertificateType certificateType, String password, String id);

    boolean removeCertificate(String issuer, String serialNumber);

    List<CertificateMetadata> getCertificates();

    void cleanup();
}
