/*
 * Second-level dispatch: the first argument picks an ApplyCommand from the injected map, and the
 * remaining arguments are passed on to it.
 */
package net.quaritor.mobicontrol.script;

import com.google.inject.Inject;

import java.util.Arrays;
import java.util.Map;

import net.quaritor.mobicontrol.logging.Logger;

/**
 * apply NAME [ARGUMENT ...]: runs the apply command bound under NAME.
 */
public class ApplyScriptCommand implements ScriptCommand {
    public static final String NAME = "apply";

    private final Map<String, ApplyCommand> applyCommands;
    private final Logger logger;

    @Inject
    public ApplyScriptCommand(final Map<String, ApplyCommand> applyCommands, final Logger logger) {
        this.applyCommands = applyCommands;
        this.logger = logger;
    }

    @Override
    public ScriptResult execute(final String[] arguments) throws ScriptCommandException {
        // No arguments, or a name missing from the map, gives FAILED with a log line.
        final ApplyCommand command = arguments.length == 0 ? null : applyCommands.get(arguments[0]);
        if (command == null) {
            logger.error("[ApplyScriptCommand][execute] - nothing to apply under %s", Arrays.toString(arguments));
            return ScriptResult.FAILED;
        }
        // Drops the name, so [exchange, a, b] runs the exchange command with [a, b]; a lone name
        // passes an empty array. The command's exceptions propagate to ScriptRunner.
        return command.execute(Arrays.copyOfRange(arguments, 1, arguments.length));
    }
}
