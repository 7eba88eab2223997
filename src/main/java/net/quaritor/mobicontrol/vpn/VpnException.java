/*
 * Checked exception carrying a message and, optionally, the underlying cause.
 */
package net.quaritor.mobicontrol.vpn;

public class VpnException extends Exception {
    public VpnException(final String message) {
        super(message);
    }

    public VpnException(final String message, final Throwable cause) {
        super(message, cause);
    }
}
