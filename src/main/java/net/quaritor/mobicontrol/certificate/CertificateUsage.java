/*
 * Where a certificate is installed, with each target carrying a fixed integer code.
 */
package net.quaritor.mobicontrol.certificate;

import com.google.common.base.Optional;

public enum CertificateUsage {
    /**
     * Install to VPN &amp; applications.
     */
    USAGE_VPN_AND_APPS(0),

    /**
     * Install to WiFi.
     */
    USAGE_WIFI(1),

    /**
     * Install to Email.
     */
    USAGE_EMAIL(2);


    private final int value;

    CertificateUsage(final int value) {
        this.value = value;
    }

    public int getValue() {
        return this.value;
    }

    /**
     * Linear search over the codes; a value with no match, such as 3 or -1, yields
     * Optional.absent() rather than an exception.
     */
    public static Optional<CertificateUsage> fromInteger(final int value) {
        for(CertificateUsage usage: CertificateUsage.values()) {
            if (usage.getValue() == value) {
                return Optional.of(usage);
            }
        }
        return Optional.absent();
    }

}
