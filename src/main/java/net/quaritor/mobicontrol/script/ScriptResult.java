/*
 * Immutable pair of a success flag and the text that toString returns, which ScriptRunner writes
 * to its log.
 */
package net.quaritor.mobicontrol.script;

/**
 * The outcome of a script command, with the text it reports.
 */
public final class ScriptResult {
    /**
     * Shared constants; commands may also build their own results with custom text.
     */
    public static final ScriptResult OK = new ScriptResult(true, "OK");
    public static final ScriptResult FAILED = new ScriptResult(false, "FAILED");

    private final boolean success;
    private final String message;

    public ScriptResult(final boolean success, final String message) {
        this.success = success;
        this.message = message;
    }

    public boolean isSuccess() {
        return success;
    }

    @Override
    public String toString() {
        return message;
    }
}
