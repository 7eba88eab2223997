/*
 * Checked failure that carries only a message naming the refused action and its target.
 */
package net.quaritor.mobicontrol.appcontrol;

public class ApplicationControlManagerException extends Exception {
    public ApplicationControlManagerException(final String message) {
        super(message);
    }
}
