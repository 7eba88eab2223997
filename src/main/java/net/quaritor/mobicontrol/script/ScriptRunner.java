/*
 * Splits a line into words, looks the first word up in the injected command map and runs that
 * command with the rest. An empty line, an unknown name or a ScriptCommandException all end in
 * ScriptResult.FAILED rather than a thrown ScriptCommandException.
 */
package net.quaritor.mobicontrol.script;

import com.google.inject.Inject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.quaritor.mobicontrol.logging.Logger;

/**
 * Runs a script line: its first word names the command in the injector's map of script commands,
 * the rest (words, or text in double quotes) are its arguments.
 */
public class ScriptRunner {
    /**
     * Matches quoted text without its quotes, else a run of non-spaces. For example, x "b c" d
     * gives x, b c, d. An unclosed quote stays part of a word, and "" gives an empty argument,
     * since group 1 is then empty rather than null.
     */
    private static final Pattern WORD = Pattern.compile("\"([^\"]*)\"|(\\S+)");

    private final Map<String, ScriptCommand> commands;
    private final Logger logger;

    @Inject
    public ScriptRunner(final Map<String, ScriptCommand> commands, final Logger logger) {
        this.commands = commands;
        this.logger = logger;
    }

    public ScriptResult run(final String line) {
        final List<String> words = new ArrayList<>();
        final Matcher matcher = WORD.matcher(line);
        while (matcher.find()) {
            words.add(matcher.group(1) != null ? matcher.group(1) : matcher.group(2));
        }
        // Blank or whitespace-only lines fail without a log entry.
        if (words.isEmpty()) {
            return ScriptResult.FAILED;
        }
        final ScriptCommand command = commands.get(words.get(0));
        if (command == null) {
            logger.error("[ScriptRunner][run] - unknown command: %s", words.get(0));
            return ScriptResult.FAILED;
        }
        try {
            // Runtime exceptions other than ScriptCommandException are not caught here and reach
            // the caller.
            final ScriptResult result = command.execute(words.subList(1, words.size()).toArray(new String[0]));
            logger.info("[ScriptRunner][run] - %s: %s", line, result);
            return result;
        } catch (final ScriptCommandException e) {
            logger.error(e, "[ScriptRunner][run] - %s failed", line);
            return ScriptResult.FAILED;
        }
    }
}
