/*
 * In-memory registry of account records keyed by id, shared as a singleton; every method locks the
 * instance.
 */
package net.quaritor.mobicontrol.email.common;

import com.google.inject.Singleton;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The e-mail accounts the agent has set up, by account id.
 */
@Singleton
public class AccountRepository {
    private final Map<String, AccountRecord> records = new LinkedHashMap<>();

    public synchronized void add(final AccountRecord record) {
        // A record with an existing id replaces the old one but keeps its original place in
        // iteration order.
        records.put(record.getId(), record);
    }

    public synchronized AccountRecord findAccount(final String id) {
        return records.get(id);
    }

    public synchronized void remove(final AccountRecord record) {
        records.remove(record.getId());
    }

    public synchronized Collection<AccountRecord> getAll() {
        // Returns a copy, so callers can iterate while other threads add or remove records.
        return new ArrayList<>(records.values());
    }
}
