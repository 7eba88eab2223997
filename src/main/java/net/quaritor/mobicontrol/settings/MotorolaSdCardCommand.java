/*
 * Script command that controls the SD card through MotorolaSettingsService. The first argument
 * selects mount, unmount or format, matched without regard to case, and any further arguments are
 * ignored. A missing or unknown first argument is logged and returns FAILED. Otherwise the chosen
 * service call is issued and OK is returned, which means the request was made, not that the remote
 * operation succeeded.
 */
package net.quaritor.mobicontrol.settings;

import com.google.inject.Inject;

import net.quaritor.mobicontrol.logging.Logger;
import net.quaritor.mobicontrol.script.ScriptCommand;
import net.quaritor.mobicontrol.script.ScriptCommandException;
import net.quaritor.mobicontrol.script.ScriptResult;
import net.quaritor.mobicontrol.script.command.CommandArguments;

/**
 * Motorola sdcard control command.
 */
public class MotorolaSdCardCommand implements ScriptCommand {

    public static final String SD_CARD_NAME = "sdcard";

    private static final String MOUNT_COMMAND = "mount";
    private static final String UNMOUNT_COMMAND = "unmount";
    private static final String FORMAT_COMMAND = "format";

    private final MotorolaSettingsService settingsService;
    private final Logger logger;

    /**
     * Create new instance of SD Card control command.
     *
     * @param settingsService settings service
     * @param logger          logger
     */
    @Inject
    public MotorolaSdCardCommand(MotorolaSettingsService settingsService, Logger logger) {
        this.settingsService = settingsService;
        this.logger = logger;
    }

    @Override
    public ScriptResult execute(String[] argsArray) throws ScriptCommandException {
        // Only the positional argument list of the parsed arguments is used here.
        final CommandArguments args = new CommandArguments(argsArray);
        if (args.getArguments().isEmpty()) {
            logger.error("[MotorolaSdCardCommand][execute] Not enough arguments");
            return ScriptResult.FAILED;
        }

        // E.g. "MOUNT" and "mount" both select mountSdCard.
        final String commandName = args.getArguments().get(0);
        if (MOUNT_COMMAND.equalsIgnoreCase(commandName)) {
            settingsService.mountSdCard();
        } else if (UNMOUNT_COMMAND.equalsIgnoreCase(commandName)) {
            settingsService.unmountSdCard();
        } else if (FORMAT_COMMAND.equalsIgnoreCase(commandName)) {
            settingsService.formatSdCard();
        } else {
            logger.error("[MotorolaSdCardCommand][execute] Unknown command: %s", commandName);
            return ScriptResult.FAILED;
        }
        return ScriptResult.OK;
    }
}
