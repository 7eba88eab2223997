/*
 * Maps each origin to the integer kept in storage. fromInt treats every value other than 1 as
 * MANAGED, so 0, 7 and -1 all give MANAGED.
 */
package net.quaritor.mobicontrol.certificate;

/**
 * Whether the agent installed a certificate (MANAGED) or found it on the device (NATIVE).
 */
public enum CertificateOrigin {
    MANAGED(0),
    NATIVE(1);

    private final int value;

    CertificateOrigin(final int value) {
        this.value = value;
    }

    public int intValue() {
        return value;
    }

    /** An unknown value reads as MANAGED. */
    public static CertificateOrigin fromInt(final int value) {
        return value == NATIVE.value ? NATIVE : MANAGED;
    }
}
