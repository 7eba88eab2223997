/*
 * Hands a certificate to the platform's KeyChain install dialog and, when the user confirms, moves
 * the matching pending certificate out of the queue and into the agent's records. onCreate and
 * onActivityResult both find the pending entry by the "alias" extra through findPending, so the
 * intent must carry the same alias throughout. The injector is reached statically because the
 * system creates the activity. The activity always finishes once the dialog returns, whatever the
 * result.
 */
package net.quaritor.mobicontrol.certificate;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.security.KeyChain;

import com.google.common.base.Optional;
import com.google.inject.Injector;

import net.quaritor.mobicontrol.BaseApplication;
import net.quaritor.mobicontrol.messagebus.Message;
import net.quaritor.mobicontrol.messagebus.MessageBus;

/**
 * The agent's install screen (net.quaritor.mobicontrol.CERTIFICATE_INSTALL): the certificate it is
 * handed under "alias" ("data", or else the pending one of that alias) goes to the system's
 * installer. Once the user has installed it there, the pending certificate is recorded with its
 * content and leaves the queue, and the agent hears that the credential storage is set up.
 */
public class CertificateInstallActivity extends Activity {
    /**
     * Request code that ties the result in onActivityResult to the dialog started in onCreate.
     */
    private static final int INSTALL = 1;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs only on a fresh start: after a recreation the dialog is already running, and
        // starting it again would show it twice.
        if (savedInstanceState == null) {
            final Optional<PendingCertificateStore.PendingCertificate> pending = findPending();
            // An explicit "data" extra wins; the queued bytes are used only when the intent
            // carries no data.
            final byte[] data = pending.isPresent() && !getIntent().hasExtra("data")
                    ? pending.get().getCertificateBytes() : getIntent().getByteArrayExtra("data");
            startActivityForResult(KeyChain.createInstallIntent()
                    .putExtra(KeyChain.EXTRA_NAME, getIntent().getStringExtra("alias"))
                    .putExtra(CertificateUtils.isCertificate(data) ? KeyChain.EXTRA_CERTIFICATE : KeyChain.EXTRA_PKCS12, data), INSTALL);
        }
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent result) {
        if (requestCode == INSTALL && resultCode == RESULT_OK) {
            final Injector injector = BaseApplication.getInjector();
            final Optional<PendingCertificateStore.PendingCertificate> pending = findPending();
            if (pending.isPresent()) {
                // The pending entry's stored bytes, not the "data" extra, are what get recorded,
                // paired with the "password" extra.
                final byte[] data = pending.get().getCertificateBytes();
                final String password = getIntent().getStringExtra("password");
                final Optional<CertificateMetadata> metadata = CertificateUtils.parseMetadata(data, password);
                // Bytes that do not parse with that password leave no record, but the pending
                // entry is still removed below.
                if (metadata.isPresent()) {
                    injector.getInstance(CertificateMetadataStore.class).saveCertificate(metadata.get());
                    injector.getInstance(CertificateDataStore.class).updateCertificate(metadata.get(), data, password);
                }
                // Removal is keyed by issuer DN and serial number, not by the alias that found the
                // entry.
                injector.getInstance(PendingCertificateStore.class).removePendingCertificate(pending.get().getIssuerDn(), pending.get().getSerialNumber());
            }
            // The system's installer has the user set up the credential storage before it installs.
            injector.getInstance(MessageBus.class).post(Message.create("net.quaritor.mobicontrol.cert.CREDENTIAL_PASSWORD_SET"));
        }
        finish();
    }

    private Optional<PendingCertificateStore.PendingCertificate> findPending() {
        final String alias = getIntent().getStringExtra("alias");
        for (final PendingCertificateStore.PendingCertificate pending
                : BaseApplication.getInjector().getInstance(PendingCertificateStore.class).getPendingCertificates()) {
            if (pending.getLabel() != null && pending.getLabel().equals(alias)) {
                return Optional.of(pending);
            }
        }
        return Optional.absent();
    }
}
