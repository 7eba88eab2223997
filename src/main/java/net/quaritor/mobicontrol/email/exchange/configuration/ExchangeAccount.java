/*
 * Adds typed getters over the shared Bundle for the Exchange-specific keys. The two policy hashes
 * default to an empty string, so comparing them never meets null. The password is the only value
 * that can be written back.
 */
package net.quaritor.mobicontrol.email.exchange.configuration;

import android.os.Bundle;

/**
 * An Exchange account: server, sign-in and sync settings, the login certificate (named by issuer
 * and serial number, the CertIssuer and CertSerial keys), the hash of the configuration the server
 * sent (PolicyHash) and the one applied before (StoredPolicyHash).
 */
public abstract class ExchangeAccount extends BaseExchangeAccount {
    protected ExchangeAccount(final Bundle values) {
        super(values);
    }

    public String getPolicyHash() {
        return values.getString("PolicyHash", "");
    }

    public String getStoredPolicyHash() {
        return values.getString("StoredPolicyHash", "");
    }

    public String getPassword() {
        return values.getString("Password");
    }

    public void setPassword(final String password) {
        // Writes into the shared Bundle, so the new password also travels in the parcel that
        // writeToParcel produces.
        values.putString("Password", password);
    }

    public boolean isSslRequired() {
        // SslRequired and UseSsl are separate keys read by the same "1"/"true" rule, so one may be
        // set without the other.
        return getBoolean("SslRequired");
    }

    public boolean isSslEnabled() {
        return getBoolean("UseSsl");
    }

    public boolean isTrustAllCertificates() {
        return getBoolean("TrustAllCertificates");
    }

    public String getSignature() {
        return values.getString("Signature");
    }

    public int getSyncWindow() {
        // A missing window reads as 0.
        return getInt("SyncWindow");
    }

    public String getCertificateIssuer() {
        return values.getString("CertIssuer");
    }

    public String getCertificateSerialNumber() {
        return values.getString("CertSerial");
    }
}
