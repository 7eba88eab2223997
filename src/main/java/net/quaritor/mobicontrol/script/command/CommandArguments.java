/*
 * Copies a possibly null argument array into a list, with null meaning no arguments, and exposes
 * the list read-only; null elements are kept.
 */
package net.quaritor.mobicontrol.script.command;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A command's arguments.
 */
public class CommandArguments {
    private final List<String> arguments = new ArrayList<>();

    public CommandArguments(final String[] arguments) {
        if (arguments != null) {
            for (final String argument : arguments) {
                this.arguments.add(argument);
            }
        }
    }

    public List<String> getArguments() {
        // A read-only view, so callers cannot change the stored arguments.
        return Collections.unmodifiableList(arguments);
    }
}
