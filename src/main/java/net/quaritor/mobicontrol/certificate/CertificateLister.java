/*
 * A read-only view of installed certificates, which the sync compares against the records.
 */
package net.quaritor.mobicontrol.certificate;

import java.util.List;

/**
 * Lists the certificates installed on the device.
 */
public interface CertificateLister {
    List<CertificateMetadata> getCertificates();
}
