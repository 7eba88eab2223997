/*
 * Static helpers that parse certificate bytes and derive the names the records use. Parsing tries
 * X.509 through CertificateFactory first, then PKCS#12 through KeyStore, and turns every exception
 * into null, so callers check for null or absent rather than catching. Aliases join the subject's
 * common name to the hex serial.
 */
package net.quaritor.mobicontrol.certificate;

import com.google.common.base.Optional;

import java.io.ByteArrayInputStream;
import java.math.BigInteger;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.Enumeration;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jetbrains.annotations.Nullable;

/**
 * Reading certificates (X.509 in DER or PEM, or PKCS#12 with its password) and the names the agent
 * keeps them under.
 */
public final class CertificateUtils {
    /**
     * Matches CN= at the start or after a comma or slash, in any case, and captures up to the next
     * comma or slash. "O=x, CN=Web Srv ,C=y" captures "Web Srv ", which is trimmed later.
     */
    private static final Pattern COMMON_NAME = Pattern.compile("(?:^|[,/]\\s*)CN=([^,/]+)", Pattern.CASE_INSENSITIVE);

    private CertificateUtils() {
    }

    /** The X.509 certificate, or a PKCS#12 file's first certificate; null when neither reads. */
    @Nullable
    public static Certificate parseCertificate(final byte[] data, final String password) {
        final Certificate certificate = parseX509(data);
        // X.509 is tried first, so a PEM or DER certificate never reaches the PKCS#12 path; the
        // password matters only for PKCS#12.
        return certificate != null ? certificate : parsePkcs12Certificate(data, password);
    }

    public static Optional<CertificateMetadata> parseMetadata(final byte[] data, final String password) {
        final Certificate certificate = parseCertificate(data, password);
        if (!(certificate instanceof X509Certificate)) {
            return Optional.absent();
        }
        final X509Certificate x509 = (X509Certificate) certificate;
        // For subject CN=Mail and serial 4660, the alias is "Mail_1234".
        final String alias = buildCertificateId(getCertificateName(x509), formatSerialNumber(x509.getSerialNumber()));
        return Optional.of(new CertificateMetadata(alias, x509, CertificateOrigin.MANAGED));
    }

    public static CertificateType detectCertificateType(final byte[] data, final String password) {
        if (isCertificate(data)) {
            return CertificateType.CERT;
        }
        // A PKCS#12 file that does not open with the given password reports UNKNOWN, the same as
        // unreadable bytes.
        return parsePkcs12Certificate(data, password) != null ? CertificateType.PKCS12 : CertificateType.UNKNOWN;
    }

    public static boolean isCertificate(final byte[] data) {
        return parseX509(data) != null;
    }

    public static boolean isCaCertificate(final X509Certificate certificate) {
        // getBasicConstraints returns -1 for a non-CA certificate and the path length limit
        // otherwise, so any certificate carrying the CA flag counts.
        return certificate.getBasicConstraints() != -1;
    }

    /** A CA certificate that is valid now. */
    public static boolean isInstallable(final X509Certificate certificate) {
        final Date now = new Date();
        // Both ends are inclusive: a certificate is installable exactly at notBefore and exactly
        // at notAfter.
        return isCaCertificate(certificate) && !now.before(certificate.getNotBefore()) && !now.after(certificate.getNotAfter());
    }

    public static String formatSerialNumber(final BigInteger serialNumber) {
        // Hex with uppercase letters and no leading zeros; the fixed locale keeps the case mapping
        // independent of the device language.
        return serialNumber.toString(16).toUpperCase(Locale.ENGLISH);
    }

    /** The common name of the subject, or the whole subject when it has none. */
    public static String getCertificateName(final X509Certificate certificate) {
        return getCommonName(certificate.getSubjectDN().getName());
    }

    /** The CN of a distinguished name, or the name itself when it has no CN. */
    public static String getCommonName(final String distinguishedName) {
        if (distinguishedName == null) {
            return null;
        }
        final Matcher matcher = COMMON_NAME.matcher(distinguishedName);
        return matcher.find() ? matcher.group(1).trim() : distinguishedName;
    }

    public static String buildCertificateId(final String name, final String serialNumber) {
        return name + '_' + serialNumber;
    }

    /** A distinguished name without the white space around its separators. */
    public static String normalizeName(final String name) {
        // Only white space around ',', '=' and '+' is removed, so " CN = a , O=b " becomes
        // "CN=a,O=b".
        return name == null ? null : name.trim().replaceAll("\\s*([,=+])\\s*", "$1");
    }

    public static boolean issuersEqual(final String first, final String second) {
        // Case-insensitive, and a null first name never matches, not even another null.
        return first != null && first.equalsIgnoreCase(second);
    }

    public static boolean isEmpty(final String value) {
        return value == null || value.trim().isEmpty();
    }

    @Nullable
    private static Certificate parseX509(final byte[] data) {
        try {
            return CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(data));
        } catch (final Exception e) {
            return null;
        }
    }

    @Nullable
    private static Certificate parsePkcs12Certificate(final byte[] data, final String password) {
        try {
            final KeyStore keyStore = KeyStore.getInstance("PKCS12");
            // A null password opens the store with an empty one.
            keyStore.load(new ByteArrayInputStream(data), password == null ? new char[0] : password.toCharArray());
            final Enumeration<String> aliases = keyStore.aliases();
            // Only the first alias is examined; if it holds no certificate, the result is also
            // null.
            return aliases.hasMoreElements() ? keyStore.getCertificate(aliases.nextElement()) : null;
        } catch (final Exception e) {
            return null;
        }
    }
}
