/*
 * Keeps a persistent set of certificate alias strings in private SharedPreferences. The set is
 * loaded once at construction, queried in memory, and written back whole after each add or remove.
 */
package net.quaritor.mobicontrol.certificate;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.inject.Inject;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class AfwCertAliasStore {

    private static final String PREFS_NAME = "afw_cert_aliases";
    private static final String CERTS_KEY = "certs";

    private final SharedPreferences prefs;
    private final Set<String> aliases;

    @Inject
    public AfwCertAliasStore(final Context context) {
        prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // Copies the stored set, or an empty set when the key is absent, so later edits never
        // touch the instance that SharedPreferences returned.
        aliases = Collections.synchronizedSet(new HashSet<String>(prefs.getStringSet(CERTS_KEY, Collections.<String>emptySet())));
    }

    public synchronized void addAlias(final String alias) {
        aliases.add(alias);
        save();
    }

    public synchronized void removeAlias(final String alias) {
        aliases.remove(alias);
        save();
    }

    public boolean hasAlias(final String alias) {
        return aliases.contains(alias);
    }

    private void save() {
        final SharedPreferences.Editor editor = prefs.edit();
        editor.putStringSet(CERTS_KEY, aliases);
        // apply queues the disk write without blocking the caller, and hasAlias keeps reading the
        // in-memory set.
        editor.apply();
    }
}
