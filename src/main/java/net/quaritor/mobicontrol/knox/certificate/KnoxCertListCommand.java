/*
 * Script command that lists the certificates Knox trusts, one per line, and always reports
 * success.
 */
package net.quaritor.mobicontrol.knox.certificate;

import com.google.inject.Inject;

import java.security.cert.X509Certificate;

import net.quaritor.mobicontrol.certificate.CertificateUtils;
import net.quaritor.mobicontrol.script.ScriptCommand;
import net.quaritor.mobicontrol.script.ScriptResult;

/**
 * __knox_cert: one line per certificate Knox trusts, its subject and serial number.
 */
public class KnoxCertListCommand implements ScriptCommand {
    private final KnoxTrustedCertificateManager trustedCertificates;

    @Inject
    public KnoxCertListCommand(final KnoxTrustedCertificateManager trustedCertificates) {
        this.trustedCertificates = trustedCertificates;
    }

    @Override
    public ScriptResult execute(final String[] arguments) {
        final StringBuilder listing = new StringBuilder();
        for (final X509Certificate certificate : trustedCertificates.getTrustedCertificates()) {
            // A newline goes before every line except the first, so the output has no trailing
            // newline and is empty when nothing is trusted. Each line is the subject DN, a space,
            // then the serial number as CertificateUtils formats it.
            listing.append(listing.length() == 0 ? "" : "\n").append(certificate.getSubjectDN().getName())
                    .append(' ').append(CertificateUtils.formatSerialNumber(certificate.getSerialNumber()));
        }
        return new ScriptResult(true, listing.toString());
    }
}
