/*
 * Fluent builder for AccountRecord; every setter returns this, and build reads the values current
 * at that moment, so one builder can produce several records.
 */
package net.quaritor.mobicontrol.email.common;

public class AccountRecordBuilder {
    private String id;
    private String key;
    private String username;
    private AccountType type;
    private String email;
    private int flags;

    public AccountRecordBuilder setId(final String id) {
        this.id = id;
        return this;
    }

    public AccountRecordBuilder setKey(final String key) {
        this.key = key;
        return this;
    }

    public AccountRecordBuilder setUsername(final String username) {
        this.username = username;
        return this;
    }

    public AccountRecordBuilder setType(final AccountType type) {
        this.type = type;
        return this;
    }

    public AccountRecordBuilder setEmail(final String email) {
        this.email = email;
        return this;
    }

    public AccountRecordBuilder setFlags(final int flags) {
        this.flags = flags;
        return this;
    }

    public AccountRecord build() {
        // Nothing is checked: an unset field stays null, or 0 for flags, and goes into the record
        // as it is.
        return new AccountRecord(id, key, username, type, email, flags);
    }
}
