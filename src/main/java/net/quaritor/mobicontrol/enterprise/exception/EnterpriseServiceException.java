/*
 * A checked exception that carries a message and the failure that caused it.
 */
package net.quaritor.mobicontrol.enterprise.exception;

public class EnterpriseServiceException extends Exception {
    public EnterpriseServiceException(final String message, final Throwable cause) {
        super(message, cause);
    }
}
