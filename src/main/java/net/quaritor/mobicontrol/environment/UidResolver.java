/*
 * Derives the agent's log directory from the app's private files directory.
 */
package net.quaritor.mobicontrol.environment;

import android.content.Context;

import java.io.File;

import javax.inject.Inject;

/**
 * Where the agent's own files are: its log directory ends with a separator.
 */
public class UidResolver {
    private final Context context;

    @Inject
    public UidResolver(final Context context) {
        this.context = context;
    }

    public String getLogDirectory() {
        // The trailing separator lets callers append a file name directly.
        return context.getFilesDir().getAbsolutePath() + File.separator;
    }
}
