/*
 * A checked failure raised when no key pair can be read from a PKCS#12 file.
 */
package net.quaritor.mobicontrol.certificate;

public class CertificateKeyException extends Exception {
    public CertificateKeyException(final String message, final Throwable cause) {
        super(message, cause);
    }
}
