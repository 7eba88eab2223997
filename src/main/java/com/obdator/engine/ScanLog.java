/*
 * Writes a plain-text scan log to a fixed file on external storage. `open` deletes any earlier log
 * and starts a new one, `logDetection` and `logLine` add timestamped lines, and `close` ends the
 * file. Writes happen only while the writer is open, so `open` must come first; the scanner's
 * directory walk calls `open` before scanning and `close` after `finishScan`.
 */
package com.obdator.engine;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Logs scan information to a file.
 */
class ScanLog {
   
    private static String logPath = Environment.getExternalStorageDirectory().getPath() + "/webroot/" + "scanlog.txt";
    /**
     * Stays null until `open` succeeds, so earlier writes are silently dropped.
     */
    private static PrintWriter writer = null;
    
    public static void open(Context context) {
        try {
            File logFile = new File(logPath);
            if (logFile.exists()) {
                // Deleting first means each `open` starts an empty log instead of appending to the
                // last run.
                logFile.delete();
            }
            logFile.getParentFile().mkdirs();
            logFile.createNewFile();
            writer = new PrintWriter(logPath);
        } catch (FileNotFoundException ex) {
            Logger.verbose("Error opening scanlog file");
        } catch (IOException ex) {
            Logger.verbose("Error opening scanlog file");
        }
    }
    
    private static String timestamp() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
    }
    
    public static void logDetection(String virusFilePath, String virusPackageName, DefinitionMetadata metadata) {
        if (writer != null) {
            // The line shape depends on which values are present; for example, path "/a.apk", no
            // package, name "X" and category value 3 give "time - DETECTION: X - /a.apk - 3".
            if (metadata != null) {
                int malwareType = metadata.getCategory().getValue();
                String virusName = "DETECTION: " + metadata.getName();
                if (virusFilePath == null) {
                    writer.println(String.format("%s - %s - %s - %d", timestamp(), virusName, virusPackageName, malwareType));
                } else if (virusPackageName == null) {
                    writer.println(String.format("%s - %s - %s - %d", timestamp(), virusName, virusFilePath, malwareType));
                } else {
                    writer.println(String.format("%s - %s - %s - %s - %d", timestamp(), virusName, virusFilePath, virusPackageName, malwareType));
                }
            } else {
                if (virusFilePath == null) {
                    writer.println(String.format("%s - %s", timestamp(), virusPackageName));
                } else if (virusPackageName == null) {
                    writer.println(String.format("%s - %s", timestamp(), virusFilePath));
                } else {
                    writer.println(String.format("%s - %s - %s", timestamp(), virusFilePath, virusPackageName));
                }
            }
        }
    }
    
    public static void logLine(String detailInfo) {
        if (writer != null) {
            // Only this method flushes; detection lines reach the file when the buffer flushes or
            // on `close`.
            writer.println(String.format("%s  %s", timestamp(), detailInfo));
            writer.flush();
        }
    }
    
    public static void close() {
        if (writer != null) {
            writer.close();
        }
    }
}
