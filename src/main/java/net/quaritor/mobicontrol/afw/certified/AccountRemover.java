/*
 * Removes each given account directly from the account manager and logs its name together with the
 * boolean result. A false result does not stop the loop.
 */
package net.quaritor.mobicontrol.afw.certified;

import android.accounts.Account;
import android.accounts.AccountManager;

import com.google.inject.Inject;

import net.quaritor.mobicontrol.logging.Logger;

/**
 * Removes accounts from the device's account manager.
 */
public class AccountRemover {
    private final AccountManager accountManager;
    private final Logger logger;

    @Inject
    public AccountRemover(final AccountManager accountManager, final Logger logger) {
        this.accountManager = accountManager;
        this.logger = logger;
    }

    public void removeAccounts(final Account[] accounts) {
        // An empty array removes and logs nothing; a null array throws.
        for (final Account account : accounts) {
            logger.info("[AccountRemover][removeAccounts] - %s: %s", account.name, accountManager.removeAccountExplicitly(account));
        }
    }
}
