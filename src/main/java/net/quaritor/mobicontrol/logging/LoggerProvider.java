/*
 * The logger is built once in the constructor, so every get, and every injection bound to this
 * provider, shares one instance and one file.
 */
package net.quaritor.mobicontrol.logging;

import android.content.Context;

import com.google.inject.Provider;

import java.io.File;

/**
 * Gives the one agent logger, writing under the tag and to the named file in the files folder.
 */
public class LoggerProvider implements Provider<Logger> {
    private final Logger logger;

    public LoggerProvider(final Context context, final String fileName, final String tag) {
        logger = new Logger(tag, new File(context.getFilesDir(), fileName));
    }

    @Override
    public Logger get() {
        return logger;
    }
}
