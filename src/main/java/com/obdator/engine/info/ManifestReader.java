/*
 * Finds an archive path, the one given or the installed package's source directory, opens it as a
 * zip and returns its raw AndroidManifest.xml entry in Base64. Every failure, from no path to an
 * unreadable archive or a missing entry, gives null.
 */
package com.obdator.engine.info;

import android.content.Context;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Reads the (binary) AndroidManifest.xml of an archive or installed package.
 */
final class ManifestReader {

    private ManifestReader() {
    }

    /**
     * @return the manifest as Base64, or null when there is none. The archive at filepath is read,
     *         or the installed package's archive when no path is given.
     */
    static String readManifest(Context context, String packagename, String filepath) {
        String path = filepath;
        // A non-empty filepath wins; the package lookup runs only when no path is given.
        if ((path == null || path.length() == 0) && packagename != null) {
            path = PackageUtils.getSourceDir(context, packagename);
        }
        if (path == null || path.length() == 0) {
            return null;
        }
        // try-with-resources closes the zip on every path, the early returns included.
        try (ZipFile zip = new ZipFile(path)) {
            ZipEntry entry = zip.getEntry("AndroidManifest.xml");
            if (entry == null) {
                return null;
            }
            try (InputStream is = zip.getInputStream(entry)) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                int len;
                // Reads 4 KB chunks until read returns -1 at end of stream.
                while ((len = is.read(buffer)) > 0) {
                    out.write(buffer, 0, len);
                }
                // NO_WRAP gives a single-line string with no line breaks.
                return Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
            }
        } catch (Exception e) {
            return null;
        }
    }
}
