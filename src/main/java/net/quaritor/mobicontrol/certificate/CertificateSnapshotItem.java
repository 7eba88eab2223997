/*
 * Records a certificate entry in a snapshot through the base class, then requests a certificate
 * sync, so each added item is followed by one sync request.
 */
package net.quaritor.mobicontrol.certificate;

import javax.inject.Inject;

import net.quaritor.mobicontrol.db.Database;
import net.quaritor.mobicontrol.logging.Logger;
import net.quaritor.mobicontrol.snapshot.SnapshotException;
import net.quaritor.mobicontrol.util.PropertyList;

public class CertificateSnapshotItem extends SnapshotItemBase {
    private final CertificateSyncTrigger certificateSyncTrigger;

    @Inject
    public CertificateSnapshotItem(CertificateSnapshotProvider resultProvider,
                                   Database database,
                                   CertificateSyncTrigger certificateSyncTrigger,
                                   Logger logger) {
        super(resultProvider, database, logger);
        this.certificateSyncTrigger = certificateSyncTrigger;
    }

    @Override
    public void add(PropertyList item) throws SnapshotException {
        // super.add runs first, so if it throws SnapshotException no sync is requested for that
        // item.
        super.add(item);
        certificateSyncTrigger.requestSync();
    }
}
