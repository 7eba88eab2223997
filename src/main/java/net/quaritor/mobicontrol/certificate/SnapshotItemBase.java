/*
 * Builds the "CERT" snapshot item by listing the device's certificates through the snapshot
 * provider and writing each one's snapshot value under an indexed key. The interface entry point
 * wraps failures as SnapshotItemException, while the PropertyList overload does the work and
 * reports SnapshotException. The item is also requested for partial snapshots.
 */
package net.quaritor.mobicontrol.certificate;

import com.google.inject.Inject;

import java.util.List;

import net.quaritor.mobicontrol.db.Database;
import net.quaritor.mobicontrol.logging.Logger;
import net.quaritor.mobicontrol.snapshot.SnapshotException;
import net.quaritor.mobicontrol.snapshot.SnapshotItem;
import net.quaritor.mobicontrol.snapshot.SnapshotItemException;
import net.quaritor.mobicontrol.util.KeyValueCollection;
import net.quaritor.mobicontrol.util.PropertyList;

/**
 * The "CERT" snapshot item: the certificates on the device, CERT_0, CERT_1, ... with their
 * metadata.
 */
public class SnapshotItemBase implements SnapshotItem {
    /**
     * Keys are PREFIX, an underscore and the list index, so three certificates give CERT_0, CERT_1
     * and CERT_2.
     */
    public static final String PREFIX = "CERT";

    private final CertificateSnapshotProvider resultProvider;
    private final Database database;
    private final Logger logger;

    @Inject
    public SnapshotItemBase(final CertificateSnapshotProvider resultProvider, final Database database, final Logger logger) {
        this.resultProvider = resultProvider;
        this.database = database;
        this.logger = logger;
    }

    @Override
    public void add(final KeyValueCollection snapshot) throws SnapshotItemException {
        try {
            add(snapshot instanceof PropertyList ? (PropertyList) snapshot : new PropertyList());
        } catch (final SnapshotException e) {
            throw new SnapshotItemException("certificate snapshot failed", e);
        }
    }

    public void add(final PropertyList item) throws SnapshotException {
        final List<CertificateMetadata> certificates;
        // Both calls sit in the try, so a runtime failure while listing becomes a
        // SnapshotException instead of escaping the snapshot.
        try {
            database.getDatabase();
            certificates = resultProvider.getCertificates();
        } catch (final RuntimeException e) {
            throw new SnapshotException("cannot list certificates", e);
        }
        // A null list adds nothing and logs nothing. An empty list adds nothing but still logs a
        // count of zero.
        if (certificates == null) {
            return;
        }
        // The list order sets the indexes, so a certificate can get a different key when the list
        // changes.
        for (int i = 0; i < certificates.size(); i++) {
            item.put(PREFIX + '_' + i, certificates.get(i).getSnapshotValue());
        }
        logger.debug("[SnapshotItemBase][add] - %d certificate(s)", certificates.size());
    }

    @Override
    public boolean isNeededForPartialSnapshot() {
        return true;
    }
}
