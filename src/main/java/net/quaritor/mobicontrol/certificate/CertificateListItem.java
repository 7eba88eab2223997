/*
 * Adds certificate data to a device snapshot. add writes at most one entry, under the key CERT1,
 * holding the snapshot value of the latest certificate in the metadata storage. It writes nothing
 * when the storage has no certificate.
 */
package net.quaritor.mobicontrol.certificate;

import com.google.common.base.Optional;

import javax.inject.Inject;

import net.quaritor.mobicontrol.db.CertificateMetadataStorage;
import net.quaritor.mobicontrol.logging.Logger;
import net.quaritor.mobicontrol.snapshot.SnapshotItem;
import net.quaritor.mobicontrol.snapshot.SnapshotItemException;
import net.quaritor.mobicontrol.util.KeyValueCollection;

public class CertificateListItem implements SnapshotItem {

    public static final String CERT_PREFIX = "CERT";

    private final CertificateMetadataStorage certificateStore;
    private final Logger logger;

    @Inject
    public CertificateListItem(CertificateMetadataStorage certificateStore, Logger logger) {
        this.certificateStore = certificateStore;
        this.logger = logger;
    }

    @Override
    public void add(KeyValueCollection snapshot) throws SnapshotItemException {
        try {
            // The index is fixed at 1, so only the key CERT1 is ever produced.
            int certIndex = 1;
            addCertificateEntry(certIndex, snapshot);
        } catch (SecurityException e) {
            // The SecurityException is logged and swallowed, so the snapshot is still built, just
            // without this entry.
            logger.error("[CertificateListItem][add] Cannot get list of certificates. Probably not device admin", e);
        }
    }

    private void addCertificateEntry(int certIndex, KeyValueCollection snapshot) {
        Optional<CertificateMetadata> latestCertificate = certificateStore.getLatestCertificate();
        if (latestCertificate.isPresent()) {
            snapshot.put(CERT_PREFIX + certIndex, latestCertificate.get().getSnapshotValue());
        }
    }

    @Override
    public boolean isNeededForPartialSnapshot() {
        // Returns true, so this item is included in partial snapshots too.
        return true;
    }
}
