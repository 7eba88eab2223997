/*
 * A pending-action worker for certificate installation: when the bound installer also implements
 * ScreenCallback, it installs every queued certificate. With any other installer the action has no
 * effect.
 */
package net.quaritor.mobicontrol.certificate;

import com.google.inject.Inject;

import net.quaritor.mobicontrol.pendingaction.PendingAction;
import net.quaritor.mobicontrol.pendingaction.PendingActionWorker;

/**
 * The user took up the pending certificate installation: the installer installs what waits.
 */
public class CertificateInstallWorker implements PendingActionWorker {
    private final CertificateInstaller installer;

    @Inject
    public CertificateInstallWorker(final CertificateInstaller installer) {
        this.installer = installer;
    }

    @Override
    public void execute(final PendingAction action) {
        if (installer instanceof ScreenCallback) {
            ((ScreenCallback) installer).installPendingCertificates();
        }
    }
}
