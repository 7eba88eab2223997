/*
 * Lists the SD card volumes for a script. It asks SdCardManager for the mounts and writes each
 * volume's text form on its own line. A manager failure becomes a ScriptCommandException, so the
 * script gets an error instead of a partial listing.
 */
package net.quaritor.mobicontrol.sdcard.command;

import com.google.inject.Inject;

import net.quaritor.mobicontrol.script.ScriptCommand;
import net.quaritor.mobicontrol.script.ScriptCommandException;
import net.quaritor.mobicontrol.script.ScriptResult;
import net.quaritor.mobicontrol.sdcard.SdCardException;
import net.quaritor.mobicontrol.sdcard.SdCardManager;
import net.quaritor.mobicontrol.sdcard.SdCardVolume;

/**
 * list_volumes: one line per volume, with its state.
 */
public class ListVolumesCommand implements ScriptCommand {
    private final SdCardManager sdCardManager;

    @Inject
    public ListVolumesCommand(final SdCardManager sdCardManager) {
        this.sdCardManager = sdCardManager;
    }

    @Override
    public ScriptResult execute(final String[] arguments) throws ScriptCommandException {
        final StringBuilder listing = new StringBuilder();
        try {
            for (final SdCardVolume volume : sdCardManager.getMounts()) {
                // The separator goes before every volume but the first, so two volumes give "A\nB"
                // with no trailing newline. No mounts give an empty but successful result, and the
                // arguments are never read.
                listing.append(listing.length() == 0 ? "" : "\n").append(volume);
            }
        } catch (final SdCardException e) {
            throw new ScriptCommandException("cannot list volumes", e);
        }
        return new ScriptResult(true, listing.toString());
    }
}
