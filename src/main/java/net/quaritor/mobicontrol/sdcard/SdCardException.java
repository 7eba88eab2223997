/*
 * Checked failure of SdCardManager calls; SdCardManagerBase wraps RemoteException in it and throws
 * it when the mount service is missing.
 */
package net.quaritor.mobicontrol.sdcard;

public class SdCardException extends Exception {
    public SdCardException(final String message) {
        super(message);
    }

    public SdCardException(final String message, final Throwable cause) {
        super(message, cause);
    }

    public SdCardException(final Throwable cause) {
        super(cause);
    }
}
