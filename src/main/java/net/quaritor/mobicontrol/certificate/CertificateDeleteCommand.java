package net.quaritor.mobicontrol.certificate;

import com.google.inject.Inject;

import net.quaritor.mobicontrol.db.CertificateMetadataStorage;
import net.quaritor.mobicontrol.logging.Logger;
import net.quaritor.mobicontrol.script.ScriptCommand;
import net.quaritor.mobicontrol.script.ScriptResult;
import net.quaritor.mobicontrol.util.StringUtils;

/**
 * Revoke certificate by given parameters.
 * Required parameters are: -issuer &lt;certificate issuer&gt;, -sn &lt;serial number&gt;.
 * Order of parameters is unimportant, but proper sequence: -issuer value -sn value.
 * Command name is "certdelete".
 */
public class CertificateDeleteCommand implements ScriptCommand {
    public static final String COMMAND_NAME = "certdelete";

    private static final String ISSUER_FLAG = "-issuer";
    private static final String SERIAL_FLAG = "-sn";
    private static final int PARAM_COUNT = 2;

    private final CertificateSnapshotProvider certificateProcessor;
    private final CertificateMetadataStorage certificateStore;
    private final Logger logger;

    @Inject
    CertificateDeleteCommand(CertificateSnapshotProvider processor, CertificateMetadataStorage store, Logger logger) {
        this.certificateProcessor = processor;
        this.certificateStore = store;
        this.logger = logger;
    }

    @Override
    public ScriptResult execute(String[] args) {
        ScriptResult result;
        int argsLength = args.length;
        // Two arguments pass this check but can set only one flag; e.g. "-sn 12" then fails the
        // empty check below.
        if (argsLength < PARAM_COUNT) {
            logger.error("%s command expects two parameters: " + ISSUER_FLAG + " <issuer CN> " + SERIAL_FLAG + " <serial number>", COMMAND_NAME);
            result = ScriptResult.FAILED;
        } else {
            String issuerCn = null;
            String serialNumber = null;
            // a trailing flag without a value is skipped
            for (int i = 0; i + 1 < argsLength; i += 2) {
                String argName = args[i];
                String argValue = args[i + 1];
                if (ISSUER_FLAG.equalsIgnoreCase(argName)) {
                    // Only the issuer is normalized; the serial number is used as given.
                    issuerCn = StringUtils.normalize(argValue);
                } else if (SERIAL_FLAG.equalsIgnoreCase(argName)) {
                    serialNumber = argValue;
                }
            }

            if (StringUtils.isEmpty(issuerCn) || StringUtils.isEmpty(serialNumber)) {
                logger.error("Certificate issuer CN or serial number are not set");
                result = ScriptResult.FAILED;
            } else {
                // The processor removes the certificate and its record. Only when it cannot (the
                // certificate is no longer installed) is a stale record deleted from the store. The
                // command reports OK either way.
                if (!certificateProcessor.removeCertificate(issuerCn, serialNumber)) {
                    certificateStore.deleteCertificate(issuerCn, serialNumber);
                }
                result = ScriptResult.OK;
            }
        }
        return result;
    }
}
