/*
 * Adds install reporting to DefaultCertificateProcessor. After the parent installs, the result is
 * sent to the feature reporter under the certificate name parsed from the bytes and password.
 * Removal, listing and wipe are inherited unchanged.
 */
package net.quaritor.mobicontrol.certificate;

import com.google.inject.Inject;

import java.security.cert.Certificate;
import java.security.cert.X509Certificate;

import net.quaritor.mobicontrol.logging.Logger;
import net.quaritor.mobicontrol.messagebus.Managed;
import net.quaritor.mobicontrol.reporting.FeatureReporter;
import net.quaritor.mobicontrol.reporting.FeatureType;
import net.quaritor.mobicontrol.reporting.ReportStatus;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@Managed
public class ValidatingCertificateProcessor extends DefaultCertificateProcessor {
    private final FeatureReporter reporter;

    @Inject
    public ValidatingCertificateProcessor(@NotNull CertificateInstaller processor, @NotNull CertificateDataStore handler, FeatureReporter reporter, Logger logger) {
        super(processor, handler, reporter, logger);

        // Kept in a field of its own because the parent's reporter field and report method are
        // private.
        this.reporter = reporter;
    }

    @Override
    public boolean installCertificate(String name, byte[] certBytes, CertificateType certificateType, String password, String id) {
        boolean result = super.installCertificate(name, certBytes, certificateType, password, id);
        // Reported on failure too; the bytes are parsed a second time here only to get the name.
        report(result, getCertificateName(certBytes, password));
        return result;
    }

    @Nullable
    private static String getCertificateName(byte[] certificateBytes, String password) {
        final Certificate targetCertificate = CertificateUtils.parseCertificate(certificateBytes, password);
        // A certificate that does not parse, or is not X509, gives a null name, and the report is
        // still sent with it.
        return targetCertificate instanceof X509Certificate ? CertificateUtils.getCertificateName((X509Certificate) targetCertificate) : null;
    }

    private void report(boolean result, String name) {
        reporter.report(FeatureType.Certificate, name, result ? ReportStatus.SUCCESS : ReportStatus.FAILURE);
    }
}
