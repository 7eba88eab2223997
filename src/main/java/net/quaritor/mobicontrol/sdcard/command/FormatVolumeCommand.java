/*
 * Script command that passes its first argument, as a path string, to MountStorage.format and
 * turns the boolean result into OK or FAILED.
 */
package net.quaritor.mobicontrol.sdcard.command;

import com.google.inject.Inject;

import net.quaritor.mobicontrol.script.ScriptCommand;
import net.quaritor.mobicontrol.script.ScriptResult;
import net.quaritor.mobicontrol.script.command.CommandArguments;
import net.quaritor.mobicontrol.sdcard.mount.MountStorage;

/**
 * format_volume PATH: formats the named volume.
 */
public class FormatVolumeCommand implements ScriptCommand {
    private final MountStorage mountStorage;

    @Inject
    public FormatVolumeCommand(final MountStorage mountStorage) {
        this.mountStorage = mountStorage;
    }

    @Override
    public ScriptResult execute(final String[] arguments) {
        final CommandArguments args = new CommandArguments(arguments);
        // With no arguments the command fails before MountStorage is touched; arguments after the
        // first are ignored.
        if (args.getArguments().isEmpty()) {
            return ScriptResult.FAILED;
        }
        return mountStorage.format(args.getArguments().get(0)) ? ScriptResult.OK : ScriptResult.FAILED;
    }
}
