/*
 * Credential storage that cannot query or remove anything. Installing packs the name, bytes, type
 * and password into an intent and starts this app's CERTIFICATE_INSTALL activity.
 */
package net.quaritor.mobicontrol.certificate;

import android.content.Context;
import android.content.Intent;

import javax.inject.Inject;

import net.quaritor.mobicontrol.logging.Logger;

/**
 * Remove and the installed check always return false. Install hands the work to an activity in
 * this app.
 */
public class GenericCredentialStorageManager implements CredentialStorage {
    private final Context context;
    private final Logger logger;

    @Inject
    public GenericCredentialStorageManager(final Context context, final Logger logger) {
        this.context = context;
        this.logger = logger;
    }

    @Override
    public boolean removeCredential(final String name, final boolean isCa) {
        // Always false, so callers read every removal as failed.
        return false;
    }

    @Override
    public boolean isCredentialInstalled(final String name) {
        return false;
    }

    @Override
    public boolean installCredential(final String name,
                                     final byte[] certData,
                                     final CertificateType certificateType,
                                     final String password) {
        logger.debug("[GenericCredentialStorageManager][installCertificate] Starting system activity to install certificate");
        Intent storeCredentialsIntent = new Intent("net.quaritor.mobicontrol.CERTIFICATE_INSTALL");
        storeCredentialsIntent.addCategory("android.intent.category.DEFAULT");
        // setPackage limits intent resolution to components in this app's package.
        storeCredentialsIntent.setPackage(context.getPackageName());
        storeCredentialsIntent.putExtra("alias", name);
        storeCredentialsIntent.putExtra("data", certData);
        // The type travels as its string form; for example, PKCS12 is sent as "PKCS12".
        storeCredentialsIntent.putExtra("type", certificateType.asString());
        storeCredentialsIntent.putExtra("password", password);
        // NEW_TASK is required to start an activity from a non-activity context; combined with
        // CLEAR_TASK, it clears any existing task for that activity before starting.
        storeCredentialsIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        storeCredentialsIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        context.startActivity(storeCredentialsIntent);
        // true means only that the activity was started, not that the user finished the install.
        return true;
    }
}
