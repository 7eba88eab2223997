/*
 * Lists the certificates installed on the device through the Samsung SecurityPolicy. Each one
 * becomes CertificateMetadata with origin NATIVE and an alias built from its normalized subject
 * and formatted serial number. The result is null, not an empty list, when the agent is not device
 * admin, when the policy returns no list, or when a SecurityException is raised, so callers must
 * handle null.
 */
package net.quaritor.mobicontrol.certificate;

import android.app.enterprise.CertificateInfo;
import android.app.enterprise.SecurityPolicy;

import java.security.cert.X509Certificate;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Singleton;

import net.quaritor.mobicontrol.admin.DeviceAdministrationManager;
import net.quaritor.mobicontrol.logging.Logger;
import net.quaritor.mobicontrol.util.Assert;
import net.quaritor.mobicontrol.util.functional.collection.ListOptional;
import net.quaritor.mobicontrol.util.functional.function.Filter;

import org.jetbrains.annotations.Nullable;

@Singleton
public class SamsungDeviceCertMetadata implements CertificateLister {

    private final SecurityPolicy securityPolicy;
    private final DeviceAdministrationManager adminManager;
    private final Logger logger;

    @Inject
    public SamsungDeviceCertMetadata(SecurityPolicy securityPolicy, DeviceAdministrationManager adminManager, Logger logger) {
        this.logger = logger;
        Assert.notNull(securityPolicy, "securityPolicy parameter can't be null.");
        Assert.notNull(adminManager, "adminManager parameter can't be null.");
        this.securityPolicy = securityPolicy;
        this.adminManager = adminManager;
    }

    @Nullable
    @Override
    public List<CertificateMetadata> getCertificates() {
        logger.debug("[SamsungDeviceCertMetadata][getCertificates] Fetching installed CERTs");
        List<CertificateMetadata> certificateMetadataList = null;
        if (adminManager.isAdminActive()) {
            try {
                List<CertificateInfo> certificateInfoList = securityPolicy.getInstalledCertificates();
                if (certificateInfoList != null) {
                    certificateMetadataList = ListOptional
                            .of(certificateInfoList)
                            .map(new Filter<CertificateMetadata, CertificateInfo>() {
                                @Override
                                public CertificateMetadata filter(CertificateInfo certInfo) {
                                    // Each entry is cast to X509Certificate; a non-X.509 entry
                                    // would throw ClassCastException, which is not caught here
                                    // because only SecurityException is.
                                    X509Certificate certificate = (X509Certificate) certInfo.getCertificate();
                                    // The alias depends only on the normalized subject DN and the
                                    // formatted serial, so listing the same certificate twice
                                    // gives the same alias. It also passes through
                                    // Pkcs12Parser.toAlias, the same method the installer applies
                                    // to aliases in dirtyCertificateDeletion.
                                    final String alias = Pkcs12Parser.toAlias(CertificateUtils.buildCertificateId(
                                            CertificateUtils.normalizeName(certificate.getSubjectDN().getName()),
                                            CertificateUtils.formatSerialNumber(certificate.getSerialNumber())));
                                    return new CertificateMetadata(alias, certificate, CertificateOrigin.NATIVE);
                                }
                            })
                            .toList();
                }
            } catch (SecurityException se) {
                logger.info("[SamsungDeviceCertMetadata][getCertificates] Security exception "+ se.getMessage());
            }
        } else {
            logger.info("[SamsungDeviceCertMetadata][getCertificates] Failed fetching CERTS as agent is not device admin");
        }

        logger.debug("[SamsungDeviceCertMetadata][getCertificates] %s", certificateMetadataList);
        return certificateMetadataList;
    }

}
