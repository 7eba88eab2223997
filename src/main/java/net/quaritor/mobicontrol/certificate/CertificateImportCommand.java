/*
 * A script command that reads a certificate file from disk, detects its format with the given
 * password and hands it to the certificate processor. The script sees OK only when installation
 * reports success.
 */
package net.quaritor.mobicontrol.certificate;

import com.google.inject.Inject;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import net.quaritor.mobicontrol.logging.Logger;
import net.quaritor.mobicontrol.script.ScriptCommand;
import net.quaritor.mobicontrol.script.ScriptResult;
import net.quaritor.mobicontrol.script.command.CommandArguments;

/**
 * certimport FILE [PASSWORD [MODE]]: installs the certificate (DER, PEM or PKCS#12) in the file.
 * MODE "ui" lets the user confirm it where the profile can; the default is silent.
 */
public class CertificateImportCommand implements ScriptCommand {
    public static final String NAME = "certimport";

    private final CertificateSnapshotProvider certificates;
    private final Logger logger;

    @Inject
    public CertificateImportCommand(final CertificateSnapshotProvider certificates, final Logger logger) {
        this.certificates = certificates;
        this.logger = logger;
    }

    @Override
    public ScriptResult execute(final String[] arguments) {
        final java.util.List<String> args = new CommandArguments(arguments).getArguments();
        // With no parsed arguments, the usage line is logged and the command fails before any file
        // is touched.
        if (args.isEmpty()) {
            logger.error("[CertificateImportCommand][execute] - %s FILE [PASSWORD [MODE]]", NAME);
            return ScriptResult.FAILED;
        }
        final byte[] data;
        try {
            data = Files.readAllBytes(new File(args.get(0)).toPath());
        } catch (final IOException e) {
            logger.error(e, "[CertificateImportCommand][execute] - cannot read %s", args.get(0));
            return ScriptResult.FAILED;
        }
        // A missing password becomes an empty string and a missing mode falls back to silent. For
        // example, "certimport /sdcard/a.p12 secret" installs silently with password "secret".
        final String password = args.size() > 1 ? args.get(1) : "";
        final String mode = args.size() > 2 ? args.get(2) : PendingCertificateStore.SILENT_MODE;
        // The file path doubles as the source name, and the mode is passed in the last argument
        // slot.
        final boolean installed = certificates.installCertificate(args.get(0), data,
                CertificateUtils.detectCertificateType(data, password), password, mode);
        return installed ? ScriptResult.OK : ScriptResult.FAILED;
    }
}
