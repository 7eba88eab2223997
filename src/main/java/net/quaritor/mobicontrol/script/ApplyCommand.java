package net.quaritor.mobicontrol.script;

/**
 * Applies a configuration the server sent; bound in the injector's map of apply commands under
 * its name and run by the "apply NAME" script command.
 */
public interface ApplyCommand extends ScriptCommand {
}
