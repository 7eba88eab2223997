/*
 * Reads account settings straight out of a Bundle held by reference and turns its string values
 * into typed results. getInt and getBoolean give subclasses the shared parsing rules, and
 * parceling writes the same Bundle out whole.
 */
package net.quaritor.mobicontrol.email.exchange.configuration;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import net.quaritor.mobicontrol.email.EmailConfig;
import net.quaritor.mobicontrol.email.common.AccountType;
import net.quaritor.mobicontrol.util.IntegerParser;

/**
 * An e-mail account as the management server configured it: its settings (EAS section keys) by
 * name.
 */
public abstract class BaseExchangeAccount implements EmailConfig, Parcelable {
    protected final Bundle values;

    protected BaseExchangeAccount(final Bundle values) {
        // The Bundle is kept, not copied, so later changes made through setters or by the caller
        // are seen by every reader.
        this.values = values;
    }

    @Override
    public String getId() {
        return values.getString("Id");
    }

    public AccountType getAccountType() {
        // An absent AccountType reads as EXCHANGE. A value that is not an exact enum constant name
        // makes valueOf throw IllegalArgumentException.
        return AccountType.valueOf(values.getString("AccountType", AccountType.EXCHANGE.name()));
    }

    public String getDomain() {
        return values.getString("Domain");
    }

    public String getUsername() {
        return values.getString("User");
    }

    public String getHost() {
        return values.getString("Host");
    }

    public String getEmail() {
        return values.getString("Email");
    }

    public int getFlags() {
        return getInt("Flags");
    }

    protected int getInt(final String key) {
        // Falls back to 0 when the parser yields nothing for the stored string.
        return IntegerParser.parseInt(values.getString(key)).or(0);
    }

    protected boolean getBoolean(final String key) {
        // Only "1" or "true" in any case count as true; "0", "yes" or a missing key give false.
        return "1".equals(values.getString(key)) || "true".equalsIgnoreCase(values.getString(key));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(final Parcel dest, final int flags) {
        dest.writeBundle(values);
    }
}
