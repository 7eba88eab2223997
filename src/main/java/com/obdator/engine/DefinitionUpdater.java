/*
 * Keeps a local definitions file current and answers MD5 lookups against it. update compares the
 * age of the last update with an UpdatePriority, asks the definitions source for a newer set, and
 * rewrites the file and the stored version when the version changes. lookupDefinition parses the
 * file into a static map and reuses it until the file's modification time or the stored version
 * changes. The version also becomes the definition id of every entry.
 */
package com.obdator.engine;

import android.content.Context;

import com.obdator.engine.common.PreferenceStore;
import com.obdator.engine.net.HttpClient;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * The local malware definitions: a text file in the app's files folder, one definition a line as
 * "md5,name,category" (category as in {@link DefinitionCategoryEnum}). The definitions source
 * answers with its version on the first line and then the definitions.
 */
final class DefinitionUpdater {

    /** How old the last update may be before a scan updates again */
    enum UpdatePriority {
        /**
         * SLOW is 86,400,000 ms (24 h) and FAST is 3,600,000 ms (1 h). IMMEDIATE's 0 makes every
         * call update unless the elapsed time is negative.
         */
        SLOW(24 * 60 * 60 * 1000L), FAST(60 * 60 * 1000L), IMMEDIATE(0L);

        private final long maxAge;

        UpdatePriority(long maxAge) {
            this.maxAge = maxAge;
        }
    }

    private static final String PREF_VERSION = "PREF_DEFINITIONS_FILE_VERSION";
    private static final String PREF_UPDATED = "PREF_DEFINITIONS_UPDATED";
    private static final String FILE_NAME = "definitions.txt";
    // Setting: the definitions source is reached on this machine unless set.
    private static final String SOURCE_URL = System.getProperty("engine.definitions.url", "http://127.0.0.1:18443/definitions");

    /**
     * Static cache shared by all callers and replaced only inside the synchronized
     * lookupDefinition.
     */
    private static Map<String, DefinitionMetadata> definitions = new HashMap<>();
    /**
     * Key of the data now held in definitions. It is null until the first lookup, so the first
     * call always loads.
     */
    private static String loadedFrom = null;

    private DefinitionUpdater() {
    }

    static boolean isCloudScanEnabled(Context context) {
        return PreferenceStore.getBoolean(context, "PREF_USE_CLOUD_BASED_SCANNING");
    }

    static String getDefinitionVersion(Context context) {
        return PreferenceStore.getString(context, PREF_VERSION);
    }

    /**
     * Fetch the definitions from the source when the last update is older than the priority allows.
     */
    static void update(Context context, UpdatePriority priority) throws Exception {
        long now = new Date().getTime();
        // Example: a last update at 1,000 and now at 3,601,000 give 3,600,000, which is not less
        // than FAST's 3,600,000, so FAST updates.
        if (now - PreferenceStore.getLong(context, PREF_UPDATED) < priority.maxAge) {
            return;
        }
        // The current version is sent with the request. The reply's first line is the version and
        // the rest are definition lines.
        String body = new HttpClient().post(SOURCE_URL, null, getDefinitionVersion(context)).getBody();
        int newline = body.indexOf('\n');
        // Example: "42\nabc,Foo,1\n" gives version "42" and file content "abc,Foo,1\n". A body
        // with no newline is all version, and zero bytes are written to the file.
        String version = (newline < 0 ? body : body.substring(0, newline)).trim();
        // A source answer without a numeric version is refused here
        Integer.parseInt(version);
        // A NumberFormatException from the check above leaves update before anything is written,
        // so the timestamp stays old and the next call tries again. An equal version leaves the
        // file untouched and only refreshes the timestamp.
        if (!version.equals(getDefinitionVersion(context))) {
            // The file is written before the version is stored. If writing throws, the stored
            // version stays old and the next update fetches again.
            try (FileOutputStream out = new FileOutputStream(new File(context.getFilesDir(), FILE_NAME))) {
                out.write(newline < 0 ? new byte[0] : body.substring(newline + 1).getBytes(StandardCharsets.UTF_8));
            }
            PreferenceStore.setString(context, PREF_VERSION, version);
            Logger.info("Definitions updated to version " + version);
        }
        // Stored last, so any earlier exception keeps the previous time and the next call retries.
        PreferenceStore.setLong(context, PREF_UPDATED, now);
    }

    /**
     * @return the definition of the MD5, or null when it is not a known one
     */
    static synchronized DefinitionMetadata lookupDefinition(Context context, String md5, String label, String path) {
        File file = new File(context.getFilesDir(), FILE_NAME);
        // Cache key built from path, modification time and stored version, for example
        // "…/definitions.txt@5000/42". Rewriting the file or storing a new version changes it and
        // forces a reload.
        String source = file.getPath() + "@" + file.lastModified() + "/" + getDefinitionVersion(context);
        if (!source.equals(loadedFrom)) {
            definitions = load(file, getDefinitionVersion(context));
            loadedFrom = source;
        }
        // Keys are stored in lower case, so an MD5 matches in either case. A null md5 gives null
        // without a lookup.
        return md5 == null ? null : definitions.get(md5.toLowerCase());
    }

    private static Map<String, DefinitionMetadata> load(File file, String version) {
        Map<String, DefinitionMetadata> map = new HashMap<>();
        if (file.exists()) {
            try {
                // The version is parsed before the file is read. A null or non-numeric version
                // throws NumberFormatException, which is caught below and leaves the map empty.
                int id = Integer.parseInt(version);
                // readAllLines reads the whole file before any line is parsed, so an IOException
                // also yields an empty map.
                for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
                    // Lines with other than three fields are skipped silently; for example, a name
                    // containing a comma gives four. split drops trailing empty fields, so
                    // "abc,Foo," gives two.
                    String[] cols = line.trim().split(",");
                    if (cols.length == 3) {
                        try {
                            DefinitionCategoryEnum category = DefinitionCategoryEnum.fromValue(Integer.parseInt(cols[2].trim()));
                            // A later line with the same MD5 replaces the earlier one.
                            map.put(cols[0].trim().toLowerCase(), new DefinitionMetadata(cols[1].trim(), category, id));
                        } catch (NumberFormatException e) {
                            Logger.error("Skipping a definition without a numeric category: " + line);
                        }
                    }
                }
            } catch (IOException | NumberFormatException e) {
                Logger.error("Cannot read the definitions: " + e.getMessage());
            }
        }
        return map;
    }
}
