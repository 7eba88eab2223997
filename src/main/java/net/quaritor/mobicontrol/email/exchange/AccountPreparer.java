/*
 * Registers an account with the in-memory repository and sets the matching created flag on the
 * account state; AccountActivator builds on this class and works with the same two fields.
 */
package net.quaritor.mobicontrol.email.exchange;

import com.google.inject.Inject;

import net.quaritor.mobicontrol.core.AccountState;
import net.quaritor.mobicontrol.email.common.AccountRepository;
import net.quaritor.mobicontrol.email.common.AccountType;
import net.quaritor.mobicontrol.email.exchange.afw.ExchangeBundles;
import net.quaritor.mobicontrol.email.exchange.configuration.ExchangeAccount;

/**
 * Records an account the agent sets up and marks its kind (Exchange or Gmail) created.
 */
public class AccountPreparer {
    protected final AccountRepository accountRepository;
    protected final AccountState accountState;

    @Inject
    public AccountPreparer(final AccountRepository accountRepository, final AccountState accountState) {
        this.accountRepository = accountRepository;
        this.accountState = accountState;
    }

    public void prepare(final ExchangeAccount account) {
        // ExchangeBundles builds the record from the account; an existing record with the same id
        // is replaced.
        accountRepository.add(ExchangeBundles.buildAccountRecord(account));
        // Only GMAIL sets the Gmail flag; EXCHANGE and any other type set the general one.
        if (account.getAccountType() == AccountType.GMAIL) {
            accountState.setGmailCreated(true);
        } else {
            accountState.setCreated(true);
        }
    }
}
