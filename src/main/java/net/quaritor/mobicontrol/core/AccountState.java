/*
 * Reads and writes the agent's account-setup state straight through SettingsStorage under the
 * AccountState section and keeps no copy, so every getter returns the stored value. The Exchange
 * and Gmail halves use separate keys and never affect each other.
 */
package net.quaritor.mobicontrol.core;

import com.google.inject.Inject;

import net.quaritor.mobicontrol.settings.SectionName;
import net.quaritor.mobicontrol.settings.SettingValue;
import net.quaritor.mobicontrol.settings.SettingsStorage;
import net.quaritor.mobicontrol.util.StringUtils;

/**
 * The state of the e-mail accounts the agent set up, kept in the settings: for the Exchange
 * account and for the Gmail account, whether it was created and its address. The state is valid
 * unless an account is marked created without its address.
 */
public class AccountState {
    private static final SectionName EMAIL = SectionName.of("AccountState", "Email");
    private static final SectionName CREATED = SectionName.of("AccountState", "Created");
    private static final SectionName GMAIL_EMAIL = SectionName.of("AccountState", "GmailEmail");
    private static final SectionName GMAIL_CREATED = SectionName.of("AccountState", "GmailCreated");

    private final SettingsStorage settingsStorage;

    @Inject
    public AccountState(final SettingsStorage settingsStorage) {
        this.settingsStorage = settingsStorage;
    }

    /**
     * Example: with the created flag set and the address missing or empty, this returns false. A
     * stored address with the flag unset is still valid.
     */
    public boolean isValid() {
        return !(isCreated() && StringUtils.isEmpty(getStoredEmail()))
                && !(isGmailCreated() && StringUtils.isEmpty(getGmailEmail()));
    }

    public boolean isCreated() {
        // A missing value counts as not created.
        return settingsStorage.getValue(CREATED).getBoolean().or(false);
    }

    public void setCreated(final boolean created) {
        // Stored as 1 or 0, which isCreated reads back through getBoolean.
        settingsStorage.setValue(CREATED, SettingValue.of(created ? 1 : 0));
    }

    public String getStoredEmail() {
        // Null when no address is stored.
        return settingsStorage.getValue(EMAIL).getString().orNull();
    }

    public void setEmail(final String email) {
        settingsStorage.setValue(EMAIL, SettingValue.of(email));
    }

    /**
     * Deletes only the address and leaves the created flag. With the flag set, isValid then
     * returns false until a new address is written.
     */
    public void reset() {
        settingsStorage.deleteKey(EMAIL);
    }

    public boolean isGmailCreated() {
        return settingsStorage.getValue(GMAIL_CREATED).getBoolean().or(false);
    }

    public void setGmailCreated(final boolean created) {
        settingsStorage.setValue(GMAIL_CREATED, SettingValue.of(created ? 1 : 0));
    }

    public String getGmailEmail() {
        return settingsStorage.getValue(GMAIL_EMAIL).getString().orNull();
    }

    public void setGmailEmail(final String email) {
        settingsStorage.setValue(GMAIL_EMAIL, SettingValue.of(email));
    }

    /**
     * Same as reset, for Gmail: only GMAIL_EMAIL is deleted.
     */
    public void resetGmail() {
        settingsStorage.deleteKey(GMAIL_EMAIL);
    }
}
