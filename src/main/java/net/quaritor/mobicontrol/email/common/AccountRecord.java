/*
 * Immutable record of one e-mail account the agent created; only classes in this package can
 * construct it, normally through AccountRecordBuilder.
 */
package net.quaritor.mobicontrol.email.common;

/**
 * The agent's record of an e-mail account it set up.
 */
public class AccountRecord {
    private final String id;
    private final String key;
    private final String username;
    private final AccountType type;
    private final String email;
    private final int flags;

    AccountRecord(final String id, final String key, final String username, final AccountType type, final String email, final int flags) {
        this.id = id;
        this.key = key;
        this.username = username;
        this.type = type;
        this.email = email;
        this.flags = flags;
    }

    public String getId() {
        return id;
    }

    public String getEmail() {
        return email;
    }

    @Override
    public String toString() {
        // Prints the type, the id, the key in brackets, the username and the flags, e.g. "EXCHANGE
        // a1 [k] user flags 0"; the e-mail address is left out.
        return type + " " + id + " [" + key + "] " + username + " flags " + flags;
    }
}
