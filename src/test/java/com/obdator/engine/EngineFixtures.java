/*
 * Helpers shared by the engine tests. They build package archives from the resource apk made by
 * the build, reset the engine's static state so every test starts as if in a new process, and
 * start StradaSvc with a file of known definitions. The archives get their root entries, and
 * duplicateDexApk gets a doubled entry name, by copying and then editing bytes.
 */
package com.obdator.engine;

import com.obdator.engine.util.HexUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import standin.StradaSvc;

/** Archives and the loopback services for the engine's tests and example. */
public final class EngineFixtures {

    /** The build's resource apk (made by aapt): a parsable package archive */
    private static final File APK = new File("target/resources.ap_");

    private EngineFixtures() {
    }

    /** A copy of the resource apk with extra root entries, each holding the file's name */
    public static File apk(File dir, String name, String... extraEntries) throws IOException {
        File out = new File(dir, name);
        // The folder must exist before the output stream opens, or FileOutputStream throws.
        dir.mkdirs();
        try (ZipFile in = new ZipFile(APK); ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(out))) {
            for (ZipEntry e : Collections.list(in.entries())) {
                // Only names and bytes are copied. Each new entry takes ZipOutputStream's
                // defaults, and try-with-resources writes the central directory when the stream
                // closes.
                zos.putNextEntry(new ZipEntry(e.getName()));
                in.getInputStream(e).transferTo(zos);
            }
            for (String extra : extraEntries) {
                zos.putNextEntry(new ZipEntry(extra));
                // Each extra entry holds the archive's own file name, so archives built with the
                // same entries still differ in content.
                zos.write(name.getBytes(StandardCharsets.UTF_8));
            }
        }
        return out;
    }

    /** An apk holding classes.dex twice at its root */
    public static File duplicateDexApk(File dir, String name) throws IOException {
        // Both names are 11 bytes long, so swapping them keeps every offset and length in the
        // archive valid.
        File f = apk(dir, name, "classes.dex", "classes.dey");
        String bytes = new String(Files.readAllBytes(f.toPath()), StandardCharsets.ISO_8859_1);
        // ISO-8859-1 maps each byte to one char and back unchanged. The replace rewrites the name
        // in both the local header and the central directory, which yields two entries named
        // classes.dex.
        Files.write(f.toPath(), bytes.replace("classes.dey", "classes.dex").getBytes(StandardCharsets.ISO_8859_1));
        return f;
    }

    /** Dropped state is kept: AppInfoStore.finalize would clear the next test's instance */
    private static final ArrayList<Object> dropped = new ArrayList<>();

    /** Each test is a fresh process: the engine's process-wide state of an earlier test is dropped */
    public static void newProcess() throws ReflectiveOperationException {
        String[][] statics = { { "com.obdator.engine.common.PreferenceStore", "prefs" }, { "com.obdator.engine.common.CloudEngine", "instance" },
                { "com.obdator.engine.common.license.LicenseInfoStore", "instance" }, { "com.obdator.engine.info.AppInfoStore", "instance" },
                { "com.obdator.engine.info.AppInfoStore$ArchiveInfoCache", "instance" }, { "com.obdator.engine.MalwareFoundAppList", "items" },
                { "com.obdator.engine.MalwareFoundFileList", "items" } };
        for (String[] s : statics) {
            // A missing class or field throws, so the listed names must match the engine exactly.
            Field field = Class.forName(s[0]).getDeclaredField(s[1]);
            field.setAccessible(true);
            // Lists are emptied in place, so any reference to them held elsewhere sees the empty
            // state too.
            if (field.getType() == ArrayList.class) {
                ((ArrayList<?>) field.get(null)).clear();
            } else {
                // A static field is read and written with a null target. The old value stays
                // reachable through dropped once the field is nulled.
                dropped.add(field.get(null));
                field.set(null, null);
            }
        }
    }

    public static String md5(File f) {
        // The digest is taken of the path string, not the file's bytes, and lowercased, so the
        // tests' definition lines must be built from the same path.
        return HexUtils.md5Hex(f.getPath()).toLowerCase();
    }

    /** Start the stand-in services at the engine's default settings, knowing the given "md5,name,category" lines */
    public static StradaSvc services(File dir, String... definitions) throws IOException {
        File data = new File(dir, "known.csv");
        dir.mkdirs();
        // Lines are joined with newlines and no trailing newline. With no definitions, the file is
        // empty.
        Files.write(data.toPath(), String.join("\n", definitions).getBytes(StandardCharsets.UTF_8));
        // The service is given the file itself. FileSystemWatcherTest rewrites the same known.csv
        // later and expects the new lines to be seen.
        return StradaSvc.start(18443, data);
    }
}
