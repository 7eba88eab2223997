/*
 * Every level method formats its message and funnels into one write path, which sends the line to
 * the Android log and, if a file is set, appends it with a timestamp and level letter.
 */
package net.quaritor.mobicontrol.logging;

import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Agent logger: each line goes to the Android log under the tag and, when a file is given, is
 * appended to that log file. Messages are String.format patterns.
 */
public class Logger {
    private final String tag;
    private final File file;

    public Logger(final String tag, final File file) {
        this.tag = tag;
        this.file = file;
    }

    public void verbose(final String message, final Object... args) {
        write(Log.VERBOSE, "V", format(message, args), null);
    }

    public void debug(final String message, final Object... args) {
        write(Log.DEBUG, "D", format(message, args), null);
    }

    public void info(final String message, final Object... args) {
        write(Log.INFO, "I", format(message, args), null);
    }

    public void warn(final String message, final Object... args) {
        write(Log.WARN, "W", format(message, args), null);
    }

    public void error(final String message, final Object... args) {
        write(Log.ERROR, "E", format(message, args), null);
    }

    /**
     * The message is used as given, not formatted, so percent signs print literally.
     */
    public void error(final String message, final Throwable throwable) {
        write(Log.ERROR, "E", message, throwable);
    }

    public void error(final Throwable throwable, final String message, final Object... args) {
        write(Log.ERROR, "E", format(message, args), throwable);
    }

    private static String format(final String message, final Object... args) {
        // Without arguments the message is not formatted, so a stray percent sign cannot throw;
        // Locale.ENGLISH keeps number formatting the same on every device.
        return args.length == 0 ? message : String.format(Locale.ENGLISH, message, args);
    }

    private void write(final int priority, final String level, final String message, final Throwable throwable) {
        // The Android log gets the stack trace inline; the file gets it after the timestamped
        // line.
        Log.println(priority, tag, throwable == null ? message : message + '\n' + Log.getStackTraceString(throwable));
        if (file == null) {
            return;
        }
        // Serializes appends from several threads on this logger so lines and stack traces do not
        // interleave.
        synchronized (this) {
            // The file is opened in append mode and closed again for each line.
            try (Writer writer = new FileWriter(file, true)) {
                writer.write(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.ENGLISH).format(new Date())
                        + ' ' + level + ' ' + message + '\n');
                if (throwable != null) {
                    writer.write(Log.getStackTraceString(throwable));
                }
            } catch (final IOException e) {
                // A write failure is reported only to the Android log; the caller never sees it.
                Log.w(tag, "log file not writable: " + file, e);
            }
        }
    }
}
