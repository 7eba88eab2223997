/*
 * A value holder for one certificate record, built either from stored fields or straight from an
 * X509Certificate; only the alias can change after construction. Both ways store the serial in
 * CertificateUtils' hex form. getSnapshotValue gives the text form that the snapshot uses.
 */
package net.quaritor.mobicontrol.certificate;

import java.security.cert.X509Certificate;
import java.util.Date;

import org.jetbrains.annotations.Nullable;

/**
 * What the agent records of a certificate: its alias, subject, issuer, serial number, validity and
 * origin. The certificate itself is kept only when the metadata was read from it.
 */
public class CertificateMetadata {
    private String alias;
    private final String serialNumber;
    private final String subject;
    private final String issuer;
    private final Date notBefore;
    private final Date notAfter;
    private final CertificateOrigin origin;
    /**
     * Null when the field-by-field constructor was used.
     */
    private final X509Certificate certificate;

    public CertificateMetadata(final String alias, final String serialNumber, final String subject, final String issuer,
                               final Date notBefore, final Date notAfter, final CertificateOrigin origin) {
        this.alias = alias;
        this.serialNumber = serialNumber;
        this.subject = subject;
        this.issuer = issuer;
        this.notBefore = notBefore;
        this.notAfter = notAfter;
        this.origin = origin;
        this.certificate = null;
    }

    public CertificateMetadata(final String alias, final X509Certificate certificate, final CertificateOrigin origin) {
        this.alias = alias;
        // The serial becomes uppercase hex, for example 255 gives "FF". Subject and issuer keep
        // getName() of the DN unnormalised.
        this.serialNumber = CertificateUtils.formatSerialNumber(certificate.getSerialNumber());
        this.subject = certificate.getSubjectDN().getName();
        this.issuer = certificate.getIssuerDN().getName();
        this.notBefore = certificate.getNotBefore();
        this.notAfter = certificate.getNotAfter();
        this.origin = origin;
        this.certificate = certificate;
    }

    public String getAlias() {
        return alias;
    }

    public void setAlias(final String alias) {
        this.alias = alias;
    }

    public String getSerialNumber() {
        return serialNumber;
    }

    public String getSubject() {
        return subject;
    }

    public String getIssuer() {
        return issuer;
    }

    public Date getNotBefore() {
        return notBefore;
    }

    public Date getNotAfter() {
        return notAfter;
    }

    public CertificateOrigin getOrigin() {
        return origin;
    }

    @Nullable
    public X509Certificate getCertificate() {
        return certificate;
    }

    /** The snapshot form: subject, issuer, serial, validity (ms) and origin, '|'-separated. */
    public String getSnapshotValue() {
        // Both validity dates must be set. For example, subject "CN=a", issuer "CN=b", serial
        // "FF", notBefore 0, notAfter 1000 and MANAGED give "CN=a|CN=b|FF|0|1000|MANAGED".
        return subject + '|' + issuer + '|' + serialNumber + '|' + notBefore.getTime() + '|' + notAfter.getTime() + '|' + origin;
    }

    @Override
    public String toString() {
        return "CertificateMetadata{" + alias + ", " + getSnapshotValue() + '}';
    }
}
