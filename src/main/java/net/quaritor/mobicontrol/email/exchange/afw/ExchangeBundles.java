/*
 * Builds and checks the application-restriction Bundles for an Exchange account. createBundle
 * fills the keys from the account, and createEmptyBundle sets the string keys to null for
 * clearing. buildAccountRecord derives a repository record, and matchesHostAndEmail screens host
 * and email before a bundle is written. All members are static and the class cannot be
 * instantiated.
 */
package net.quaritor.mobicontrol.email.exchange.afw;

import android.os.Bundle;

import java.util.regex.Pattern;

import net.quaritor.mobicontrol.certificate.CertificateMetadataStore;
import net.quaritor.mobicontrol.email.common.AccountRecord;
import net.quaritor.mobicontrol.email.common.AccountRecordBuilder;
import net.quaritor.mobicontrol.email.exchange.configuration.BaseExchangeAccount;
import net.quaritor.mobicontrol.email.exchange.configuration.ExchangeAccount;
import net.quaritor.mobicontrol.util.StringUtils;
import net.quaritor.mobicontrol.util.functional.collection.ListJoiner;

import org.jetbrains.annotations.NotNull;

/**
 * Various methods around the application restriction Bundle objects of Exchange accounts.
 */
public final class ExchangeBundles {

    private static final String EMAIL_KEY = "email_address";
    private static final String HOST_KEY = "exchange_host";
    private static final String USERNAME_KEY = "exchange_username";
    private static final String DEVICE_ID_KEY = "exchange_device_id";
    private static final String SSL_REQUIRED_KEY = "exchange_ssl_required";
    private static final String TRUST_ALL_KEY = "exchange_trust_all_certificates";
    private static final String CERT_ALIAS_KEY = "exchange_login_certificate_alias";
    private static final String SIGNATURE_KEY = "default_signature";
    private static final String SYNC_WINDOW_KEY = "default_exchange_sync_window";

    /**
     * Dot-separated labels of letters, digits and inner hyphens, each starting and ending with a
     * letter or digit, plus an optional port of one to five digits. For example "a-b.c:443"
     * matches, while "-a.c" and "a..c" do not; only the digit count of the port is checked, so
     * ":99999" also passes.
     */
    private static final Pattern HOST_PATTERN = Pattern.compile("[A-Za-z0-9]([A-Za-z0-9-]*[A-Za-z0-9])?(\\.[A-Za-z0-9]([A-Za-z0-9-]*[A-Za-z0-9])?)*(:[0-9]{1,5})?");

    private static final Pattern EMAIL_PATTERN = Pattern.compile("[^@\\s]+@[^@\\s]+\\.[^@\\s]+");

    private ExchangeBundles() {
    }

    /**
     * SSL is marked required when the account either requires or merely enables it. The alias key
     * is written only when both issuer and serial are set, and it holds null if the store finds no
     * matching alias.
     */
    public static Bundle createBundle(@NotNull final ExchangeAccount account, @NotNull final String deviceId, @NotNull final CertificateMetadataStore certificateStore) {
        final Bundle bundle = new Bundle();
        bundle.putString(EMAIL_KEY, account.getEmail());
        bundle.putString(HOST_KEY, account.getHost());
        bundle.putString(USERNAME_KEY, account.getUsername());
        bundle.putString(DEVICE_ID_KEY, deviceId);
        bundle.putBoolean(SSL_REQUIRED_KEY, account.isSslRequired() || account.isSslEnabled());
        bundle.putBoolean(TRUST_ALL_KEY, account.isTrustAllCertificates());
        bundle.putString(SIGNATURE_KEY, account.getSignature());
        bundle.putInt(SYNC_WINDOW_KEY, account.getSyncWindow());

        if (hasCertificateAlias(account)) {
            bundle.putString(CERT_ALIAS_KEY, certificateStore.findAliasByIssuerAndSerial(account.getCertificateIssuer(), account.getCertificateSerialNumber()).orNull());
        }

        return bundle;
    }

    /**
     * Only the six string keys are set to null; the two boolean keys and the sync window key are
     * left out of this Bundle.
     */
    public static Bundle createEmptyBundle() {
        final Bundle bundle = new Bundle();
        bundle.putString(EMAIL_KEY, null);
        bundle.putString(HOST_KEY, null);
        bundle.putString(USERNAME_KEY, null);
        bundle.putString(DEVICE_ID_KEY, null);
        bundle.putString(SIGNATURE_KEY, null);
        bundle.putString(CERT_ALIAS_KEY, null);
        return bundle;
    }

    /**
     * The record key joins domain, username, host and email with "|", e.g. "d|u|h|e"; how null
     * parts appear depends on ListJoiner.
     */
    public static AccountRecord buildAccountRecord(@NotNull final BaseExchangeAccount account) {
        final String key = ListJoiner.on("|").join(account.getDomain(), account.getUsername(), account.getHost(), account.getEmail());
        return new AccountRecordBuilder()
                .setId(account.getId())
                .setKey(key)
                .setUsername(account.getUsername())
                .setType(account.getAccountType())
                .setEmail(account.getEmail())
                .setFlags(account.getFlags())
                .build();
    }


    /**
     * Issuer and serial must both be non-empty, since the alias lookup in createBundle needs both.
     */
    public static boolean hasCertificateAlias(final ExchangeAccount account) {
        return !StringUtils.isEmpty(account.getCertificateIssuer()) && !StringUtils.isEmpty(account.getCertificateSerialNumber());
    }

    /**
     * Checks whether a given host name and email address matches the list of restrictions defined by {@code #HOST_PATTERN} and {@code #EMAIL_PATTERN}
     *
     * @param exchangeAccount the {@link ExchangeAccount} to be verified
     * @return true if exchangeAccount is not null && matches the patterns, false otherwise
     */
    public static boolean matchesHostAndEmail(final ExchangeAccount exchangeAccount) {
        // matches() requires the whole host and the whole email to fit their patterns, not just a
        // substring.
        return exchangeAccount != null
                && HOST_PATTERN.matcher(exchangeAccount.getHost()).matches()
                && EMAIL_PATTERN.matcher(exchangeAccount.getEmail()).matches();
    }
}
