/*
 * Rebuilds the trusted-certificate list from numbered settings. Each entry is decoded from Base64,
 * and only entries that parse as X.509 certificates are kept, in index order.
 */
package net.quaritor.mobicontrol.knox.certificate;

import com.google.inject.Inject;

import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

import net.quaritor.mobicontrol.certificate.CertificateUtils;
import net.quaritor.mobicontrol.settings.SectionName;
import net.quaritor.mobicontrol.settings.SettingsStorage;
import net.quaritor.mobicontrol.util.StringUtils;

/**
 * The Knox certificate policy the server pushed: section KnoxCertPolicy, TrustedCount and
 * Trusted1..TrustedN, each a Base64 X.509 certificate to trust.
 */
public class KnoxCertificatePolicyStorage {
    static final String SECTION = "KnoxCertPolicy";
    private static final SectionName TRUSTED_COUNT = SectionName.of(SECTION, "TrustedCount");
    private static final SectionName TRUSTED = SectionName.of(SECTION, "Trusted");

    private final SettingsStorage settingsStorage;

    @Inject
    public KnoxCertificatePolicyStorage(final SettingsStorage settingsStorage) {
        this.settingsStorage = settingsStorage;
    }

    /** Entries that do not read as certificates are left out. */
    public List<X509Certificate> getTrustedCertificates() {
        final List<X509Certificate> certificates = new ArrayList<>();
        // A missing TrustedCount gives 0, so the loop does not run and the list is empty.
        final int count = settingsStorage.getValue(TRUSTED_COUNT).getInteger().or(0);
        // Indices run from 1 to count inclusive: a count of 3 reads Trusted1, Trusted2 and
        // Trusted3.
        for (int i = 1; i <= count; i++) {
            // Whenever decode yields no bytes, data is null and the entry is skipped.
            final byte[] data = StringUtils.decode(settingsStorage.getValue(TRUSTED.forIndex(i)).getString().orNull()).orNull();
            final Certificate certificate = data == null ? null : CertificateUtils.parseCertificate(data, null);
            // instanceof also rejects a null result, so an unparsable entry or a non-X.509
            // certificate is dropped and later indices are still read.
            if (certificate instanceof X509Certificate) {
                certificates.add((X509Certificate) certificate);
            }
        }
        return certificates;
    }
}
