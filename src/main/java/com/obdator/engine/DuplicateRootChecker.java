/*
 * Reads a zip archive entry by entry and reports whether any entry name without a slash appears
 * twice, stopping at the first repeat.
 */
package com.obdator.engine;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.HashSet;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Finds archives that hold the same root entry twice (e.g. two classes.dex), which lets one
 * archive show different content to different readers.
 */
class DuplicateRootChecker {
    private final String path;

    DuplicateRootChecker(String path) {
        this.path = path;
    }

    /** @return true when a root entry name occurs twice; false also when the file can't be read */
    boolean hasDuplicateRootEntries() {
        HashSet<String> names = new HashSet<>();
        try (ZipInputStream zis = new ZipInputStream(new FileInputStream(path))) {
            ZipEntry entry;
            while ((entry = zis.getNextEntry()) != null) {
                String name = entry.getName();
                // A name with no slash sits at the archive root, so a second "classes.dex" returns
                // true while a repeated "lib/a.so" is ignored. HashSet.add returns false for a
                // name already seen.
                if (name.indexOf('/') < 0 && !names.add(name)) {
                    return true;
                }
            }
        } catch (IOException | IllegalArgumentException e) {
            // Unreadable or malformed archives are logged and reported as false, the same as
            // archives without duplicates.
            Logger.debug("Cannot read archive " + path, e);
        }
        return false;
    }
}
