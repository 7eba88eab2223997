/*
 * Marks an Exchange account as set up through the shared AccountPreparer logic, and undoes that on
 * rollback.
 */
package net.quaritor.mobicontrol.email.exchange;

import com.google.inject.Inject;

import net.quaritor.mobicontrol.core.AccountState;
import net.quaritor.mobicontrol.email.common.AccountRecord;
import net.quaritor.mobicontrol.email.common.AccountRepository;
import net.quaritor.mobicontrol.email.exchange.configuration.ExchangeAccount;

/**
 * Activates an Exchange account the e-mail app was given (it is recorded and marked created), and
 * takes that back when the app cannot take it up.
 */
public class AccountActivator extends AccountPreparer {
    @Inject
    public AccountActivator(final AccountRepository accountRepository, final AccountState accountState) {
        super(accountRepository, accountState);
    }

    public void activate(final ExchangeAccount account) {
        prepare(account);
    }

    /**
     * Drops the record stored under the account's id if there is one, and clears the general
     * created flag in either case; the Gmail created flag is not touched, even for a Gmail
     * account.
     */
    public void rollback(final ExchangeAccount account) {
        final AccountRecord record = accountRepository.findAccount(account.getId());
        if (record != null) {
            accountRepository.remove(record);
        }
        accountState.setCreated(false);
    }
}
