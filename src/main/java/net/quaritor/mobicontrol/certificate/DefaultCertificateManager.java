/*
 * Certificate manager variant whose refresh runs off the caller's thread. On the injected executor
 * it clears any credential-storage-unlock pending action and then installs queued certificates.
 * Startup only clears that pending action, and clearing does nothing.
 */
package net.quaritor.mobicontrol.certificate;

import android.content.Context;

import com.google.inject.Inject;

import java.util.concurrent.ExecutorService;

import net.quaritor.mobicontrol.device.security.DeviceCredentialManager;
import net.quaritor.mobicontrol.logging.Logger;
import net.quaritor.mobicontrol.messagebus.MessageBus;
import net.quaritor.mobicontrol.pendingaction.PendingActionManager;
import net.quaritor.mobicontrol.pendingaction.PendingActionType;

import org.jetbrains.annotations.NotNull;

public class DefaultCertificateManager extends BaseCertificateManager {

    /**
     * Also passed to the base class, and kept here so onStartup can drop pending actions by type.
     */
    private final PendingActionManager pendingActions;
    private final ExecutorService executor;

    @Inject
    public DefaultCertificateManager(@NotNull final Context context,
                                     @NotNull final DeviceCredentialManager keyStatus,
                                     @NotNull final CredentialStorage credentialStorage,
                                     @NotNull final CertificateMetadataStore metadataStore,
                                     @NotNull final CertificateDataStore fileStore,
                                     @NotNull final ExecutorService executor,
                                     @NotNull final PendingCertificateStore pendingStore,
                                     @NotNull final PendingActionManager pendingActions,
                                     @NotNull final MessageBus messageBus,
                                     @NotNull final Logger logger) {
        super(keyStatus, credentialStorage, metadataStore, fileStore, pendingStore, pendingActions, messageBus, context, logger);
        this.pendingActions = pendingActions;
        this.executor = executor;
    }

    @Override
    protected void onCleared() {

    }

    @Override
    protected void onStartup() {
        // Drops every CREDENTIAL_STORAGE_UNLOCK action; onRefresh reuses this step before
        // installing.
        pendingActions.removePendingActions(PendingActionType.CREDENTIAL_STORAGE_UNLOCK);
    }

    @Override
    protected void onRefresh() {
        // submit returns at once and the work runs later on the executor, so onRefresh callers
        // cannot rely on certificates being installed when it returns.
        executor.submit(new Runnable() {
            @Override
            public void run() {
                // Runs the startup clearing first, so the unlock pending action is gone before
                // queued certificates are installed.
                onStartup();
                installPendingCertificates();
            }
        });
    }

}
