/*
 * Reads the payload as two length-prefixed UTF strings followed by raw certificate bytes. It
 * installs them silently through the certificate provider and always replies under the request's
 * own type.
 */
package net.quaritor.comm;

import com.google.common.base.Optional;
import com.google.inject.Inject;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Arrays;

import net.quaritor.mobicontrol.certificate.CertificateSnapshotProvider;
import net.quaritor.mobicontrol.certificate.CertificateType;
import net.quaritor.mobicontrol.certificate.PendingCertificateStore;

/**
 * Installs a PKCS#12 certificate sent as a binary transfer (its name and password as strings, then
 * its bytes) and answers with the name and "installed" or "failed".
 */
public class BtCertPfxStrategy implements BinaryMessageStrategy {
    private final CertificateSnapshotProvider certificates;

    @Inject
    public BtCertPfxStrategy(final CertificateSnapshotProvider certificates) {
        this.certificates = certificates;
    }

    @Override
    public Optional<CommMessage> process(final CommMessage message) throws IOException {
        final DataInputStream in = new DataInputStream(new ByteArrayInputStream(message.getPayload()));
        // A payload too short for either string makes readUTF throw EOFException, an IOException,
        // so the dispatcher logs it as malformed and sends no reply.
        final String name = in.readUTF();
        final String password = in.readUTF();
        // On a byte-array stream, available is exactly the number of bytes left, so the whole rest
        // of the payload becomes the PFX, which can be zero bytes long.
        final byte[] pfx = new byte[in.available()];
        in.readFully(pfx);
        final boolean installed = certificates.installCertificate(name, pfx, CertificateType.PKCS12, password,
                PendingCertificateStore.SILENT_MODE);
        // The reply carries only the name and the outcome; the password is never echoed back.
        return Optional.of(CommMessage.of(message.getType(), Arrays.asList(name, installed ? "installed" : "failed")));
    }
}
