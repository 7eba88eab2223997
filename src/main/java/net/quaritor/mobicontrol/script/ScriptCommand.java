/*
 * Implementations get only the words after their name; throwing ScriptCommandException makes the
 * runner return FAILED.
 */
package net.quaritor.mobicontrol.script;

/**
 * A command of the agent's script language, bound in the injector's map under its name.
 */
public interface ScriptCommand {
    ScriptResult execute(String[] arguments) throws ScriptCommandException;
}
