/*
 * Sits in front of a CertificateInstaller. Installs turn a SecurityException into false. Removals
 * report their result to the feature reporter under an id built from issuer and serial number.
 * Listing passes straight through. On the agent wipe event, it removes each MANAGED-origin
 * certificate through the installer, then deletes every record in the data store.
 */
package net.quaritor.mobicontrol.certificate;

import com.google.inject.Inject;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import net.quaritor.mobicontrol.logging.Logger;
import net.quaritor.mobicontrol.messagebus.EventFilter;
import net.quaritor.mobicontrol.messagebus.EventTriggers;
import net.quaritor.mobicontrol.messagebus.Managed;
import net.quaritor.mobicontrol.reporting.FeatureReporter;
import net.quaritor.mobicontrol.reporting.FeatureType;
import net.quaritor.mobicontrol.reporting.ReportStatus;

@Managed
public class DefaultCertificateProcessor implements CertificateSnapshotProvider {
    private final CertificateInstaller processor;
    /**
     * Used only by wipe, to delete all stored certificate records.
     */
    private final CertificateDataStore wipeHandler;
    private final FeatureReporter reporter;
    private final Logger logger;

    @Inject
    public DefaultCertificateProcessor(@NotNull CertificateInstaller processor, @NotNull CertificateDataStore handler, FeatureReporter reporter, Logger logger) {
        this.processor = processor;
        this.wipeHandler = handler;
        this.reporter = reporter;
        this.logger = logger;
    }

    @Override
    public boolean installCertificate(String source, byte[] certBytes, CertificateType certificateType, String password, String id) {
        boolean result;
        // Only SecurityException is caught, and other runtime exceptions propagate; install
        // outcomes are not reported here, and the validating subclass adds that.
        try {
            result = processor.installCertificate(source, certBytes, certificateType, password, id);
        } catch (SecurityException e) {
            result = false;
            logger.error("[DefaultCertificateProcessor][addCertificate] Failed to install " +
                    certificateType +
                    " certificate from "
                    + source, e);
        }
        return result;
    }

    @Override
    public boolean removeCertificate(String issuer, String serialNumber) {
        // The report is sent whatever the result, with FAILURE status when removal returns false.
        boolean result = processor.removeCertificate(issuer, serialNumber);
        report(result, CertificateUtils.buildCertificateId(issuer, serialNumber));
        return result;
    }

    @Override
    @Nullable
    public List<CertificateMetadata> getCertificates() {
        return processor.getCertificates();
    }

    @EventTriggers(@EventFilter("net.quaritor.mobicontrol.agentWipe"))
    public void wipe() {
        logger.debug("[DefaultCertificateProcessor][wipe]");

        // A null list skips the removal loop, but the store is still cleared below.
        List<CertificateMetadata> certificates = processor.getCertificates();
        if (certificates != null) {
            for (CertificateMetadata certificateMetadata : certificates) {
                if (certificateMetadata.getOrigin() == CertificateOrigin.MANAGED) {
                    // Results are ignored and not reported, unlike in removeCertificate;
                    // certificates of any other origin stay installed.
                    processor.removeCertificate(certificateMetadata.getIssuer(),
                            certificateMetadata.getSerialNumber());
                }
            }
        }

        // Runs even if some removals failed, so records can be gone while their certificates
        // remain installed.
        wipeHandler.deleteAllCertificates();
    }

    private void report(boolean result, String name) {
        // Maps the boolean outcome to SUCCESS or FAILURE under the given name.
        reporter.report(FeatureType.Certificate, name, result ? ReportStatus.SUCCESS : ReportStatus.FAILURE);
    }
}
