/*
 * Checked failure of a script command; ScriptRunner logs it with the whole line and returns
 * FAILED.
 */
package net.quaritor.mobicontrol.script;

public class ScriptCommandException extends Exception {
    public ScriptCommandException(final String message) {
        super(message);
    }

    public ScriptCommandException(final String message, final Throwable cause) {
        super(message, cause);
    }
}
