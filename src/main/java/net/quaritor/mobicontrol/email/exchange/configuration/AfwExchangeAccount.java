/*
 * Adds the CertificateLogin flag to the Exchange account and rebuilds the account from the single
 * Bundle that writeToParcel writes.
 */
package net.quaritor.mobicontrol.email.exchange.configuration;

import android.os.Bundle;
import android.os.Parcel;

/**
 * An Exchange account for the Android-for-Work e-mail app, which may sign in with a client
 * certificate instead of a password (CertificateLogin).
 */
public class AfwExchangeAccount extends ExchangeAccount {
    public static final Creator<AfwExchangeAccount> CREATOR = new Creator<AfwExchangeAccount>() {
        @Override
        public AfwExchangeAccount createFromParcel(final Parcel source) {
            // Reads back the one Bundle written by writeToParcel, using this class's loader to
            // unmarshal its contents.
            return new AfwExchangeAccount(source.readBundle(AfwExchangeAccount.class.getClassLoader()));
        }

        @Override
        public AfwExchangeAccount[] newArray(final int size) {
            return new AfwExchangeAccount[size];
        }
    };

    public AfwExchangeAccount(final Bundle values) {
        super(values);
    }

    public boolean isCertificateLogin() {
        // True only for "1" or "true" in any case; a missing key reads as false.
        return getBoolean("CertificateLogin");
    }
}
