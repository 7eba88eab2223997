/*
 * Immutable pair of certificate references taken from the profile's settings; each certificate
 * counts as enabled from its serial number alone, and the issuer strings are only passed through.
 */
package net.quaritor.mobicontrol.vpn;

import net.quaritor.mobicontrol.util.StringUtils;

/**
 * The user and CA certificates a profile uses, named by issuer and serial number; a certificate
 * is enabled when its serial number is given.
 */
public class VpnCertificateConfig {
    private final String userCertificateIssuer;
    private final String userCertificateSerialNumber;
    private final String caCertificateIssuer;
    private final String caCertificateSerialNumber;

    public VpnCertificateConfig(final String userCertificateIssuer, final String userCertificateSerialNumber,
                                final String caCertificateIssuer, final String caCertificateSerialNumber) {
        this.userCertificateIssuer = userCertificateIssuer;
        this.userCertificateSerialNumber = userCertificateSerialNumber;
        this.caCertificateIssuer = caCertificateIssuer;
        this.caCertificateSerialNumber = caCertificateSerialNumber;
    }

    public boolean isUserCertificateEnabled() {
        // Only the serial number decides; the issuer plays no part, so an issuer given without a
        // serial does not enable the certificate.
        return StringUtils.isNotEmpty(userCertificateSerialNumber);
    }

    public boolean isCaCertificateEnabled() {
        // Same rule for the CA certificate: its issuer is not consulted here.
        return StringUtils.isNotEmpty(caCertificateSerialNumber);
    }

    public String getUserCertificateIssuer() {
        return userCertificateIssuer;
    }

    public String getUserCertificateSerialNumber() {
        return userCertificateSerialNumber;
    }

    public String getCaCertificateIssuer() {
        return caCertificateIssuer;
    }

    public String getCaCertificateSerialNumber() {
        return caCertificateSerialNumber;
    }
}
