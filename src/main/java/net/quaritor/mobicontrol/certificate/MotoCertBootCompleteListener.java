/*
 * When the boot-complete broadcast message arrives, force-unlocks credential storage through
 * ZebraCertificateManager if the metadata store lists any certificates. It then forwards the
 * message to that manager in every case.
 */
package net.quaritor.mobicontrol.certificate;

import com.google.inject.Inject;

import java.util.List;

import net.quaritor.mobicontrol.logging.Logger;
import net.quaritor.mobicontrol.messagebus.EventFilter;
import net.quaritor.mobicontrol.messagebus.EventTriggers;
import net.quaritor.mobicontrol.messagebus.Managed;
import net.quaritor.mobicontrol.messagebus.Message;

@Managed
public class MotoCertBootCompleteListener {
    private final ZebraCertificateManager certStore;
    private final Logger logger;
    private final CertificateMetadataStore metadataStore;

    @Inject
    public MotoCertBootCompleteListener(
            final ZebraCertificateManager certStore,
            final CertificateMetadataStore metadataStore,
            final Logger logger) {
        this.certStore = certStore;
        this.logger = logger;
        this.metadataStore = metadataStore;
    }

    @EventTriggers(@EventFilter("net.quaritor.mobicontrol.BroadcastReceiver.BOOT_COMPLETE"))
    public void onBootCompleted (final Message message) {
        final List<CertificateMetadata> metadataList = metadataStore.getCertificates();
        // A null or empty list skips the unlock, so devices with no recorded certificates are not
        // force-unlocked.
        if (metadataList != null && !metadataList.isEmpty()){
            logger.info("[MotoCertBootCompleteListener][receive] - allowing access to certificates installed by MobiControl");
            certStore.forceUnlock();
        }
        // Runs after the unlock attempt, so the manager handles the boot message with that attempt
        // already made.
        certStore.receive(message);
    }

}
