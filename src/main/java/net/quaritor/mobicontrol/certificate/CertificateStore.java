/*
 * Contract for installing and removing certificates scoped to a CertificateUsage; each operation
 * reports success as a boolean.
 */
package net.quaritor.mobicontrol.certificate;

public interface CertificateStore {
    boolean removeCertificate(String issuerCn, String serialNumber, CertificateUsage usage);
    boolean removeCertificatesForUsage(String id, CertificateUsage usage);
    boolean installCertificate(String alias, byte[] certData, CertificateType certificateType, String password, String id, CertificateUsage usage);
    boolean hasCertificates();
}
