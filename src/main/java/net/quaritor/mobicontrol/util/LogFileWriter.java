/*
 * Appends UTF-8 lines to a file, creating the file if absent.
 */
package net.quaritor.mobicontrol.util;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.List;

/**
 * Appends lines to a log file, creating it when missing.
 */
public final class LogFileWriter {
    private LogFileWriter() {
    }

    public static void appendLines(final List<String> lines, final File file) throws IOException {
        // Each line gets a line separator after it. The parent directory must already exist, or
        // Files.write throws an IOException.
        Files.write(file.toPath(), lines, StandardCharsets.UTF_8, StandardOpenOption.CREATE, StandardOpenOption.APPEND);
    }
}
