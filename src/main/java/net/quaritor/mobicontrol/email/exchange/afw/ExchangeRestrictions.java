/*
 * Adapts an AfwExchangeAccount to the e-mail app's managed configuration. Building or clearing the
 * restriction Bundle and the support check are handed to ExchangeBundles, while the certificate
 * checks read the CertificateLogin flag or the named certificate alias. accountHash mixes the
 * address with the device's ANDROID_ID, and enableApp confirms that the package is installed
 * before turning it on. All members are static and share no state.
 */
package net.quaritor.mobicontrol.email.exchange.afw;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.provider.Settings;

import net.quaritor.mobicontrol.MobiControlException;
import net.quaritor.mobicontrol.certificate.CertificateMetadataStore;
import net.quaritor.mobicontrol.email.exchange.configuration.AfwExchangeAccount;
import net.quaritor.mobicontrol.util.StringUtils;

/**
 * The Android-for-Work e-mail app's side of an Exchange account: its restrictions, the checks made
 * before they are set, the account's name hash and the app itself.
 */
public final class ExchangeRestrictions {
    /**
     * Private, so the static helpers are never instantiated.
     */
    private ExchangeRestrictions() {
    }

    public static Bundle restrictionsFor(final AfwExchangeAccount account, final String deviceId, final CertificateMetadataStore certificateStore) {
        return ExchangeBundles.createBundle(account, deviceId, certificateStore);
    }

    public static Bundle emptyRestrictions() {
        return ExchangeBundles.createEmptyBundle();
    }

    public static boolean hasSupportForAfw(final AfwExchangeAccount account) {
        return ExchangeBundles.matchesHostAndEmail(account);
    }

    /** The account signs in with a client certificate rather than a password. */
    public static boolean requiresCertificate(final AfwExchangeAccount account) {
        return account.isCertificateLogin();
    }

    /** A login certificate is named and no password given. */
    public static boolean hasCertificateOnly(final AfwExchangeAccount account) {
        return ExchangeBundles.hasCertificateAlias(account) && StringUtils.isEmpty(account.getPassword());
    }

    /** A login certificate is named. */
    public static boolean usesCertificateLogin(final AfwExchangeAccount account) {
        return ExchangeBundles.hasCertificateAlias(account);
    }

    /** A short hash of the address on this device, so that account names differ between devices. */
    public static String accountHash(final Context context, final String email) {
        final String deviceId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        // The address is lower-cased before the device id is appended, so different
        // capitalisations of one address give one hash. The String hash is printed as unsigned
        // hex, so a negative value gives eight digits and no minus sign. A null email throws
        // NullPointerException.
        return Integer.toHexString((email.toLowerCase() + deviceId).hashCode());
    }

    public static void enableApp(final Context context, final String appPackage) throws MobiControlException {
        final PackageManager packageManager = context.getPackageManager();
        try {
            // Only checks that the package exists. A NameNotFoundException becomes a
            // MobiControlException before any setting is changed.
            packageManager.getPackageInfo(appPackage, 0);
        } catch (final PackageManager.NameNotFoundException e) {
            throw new MobiControlException("The e-mail app " + appPackage + " is not installed", e);
        }
        // DONT_KILL_APP keeps a running instance of the app alive while it is enabled.
        packageManager.setApplicationEnabledSetting(appPackage, PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
    }
}
