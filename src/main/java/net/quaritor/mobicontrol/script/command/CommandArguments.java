package net.quaritor.mobicontrol.script.command;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A command's arguments, quotes taken off.
 */
public class CommandArguments {
    private final List<String> arguments = new ArrayList<>();

    public CommandArguments(final String[] arguments) {
        if (arguments != null) {
            for (final String argument : arguments) {
                this.arguments.add(unquote(argument));
            }
        }
    }

    private static String unquote(final String argument) {
        return argument.length() > 1 && argument.startsWith("\"") && argument.endsWith("\"")
                ? argument.substring(1, argument.length() - 1) : argument;
    }

    public List<String> getArguments() {
        return Collections.unmodifiableList(arguments);
    }
}
