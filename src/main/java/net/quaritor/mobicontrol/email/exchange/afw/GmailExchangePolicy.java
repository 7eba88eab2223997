/*
 * Configures the Gmail app for an Exchange account through application restrictions, and on wipe
 * removes both the restrictions and the matching Gmail Exchange accounts on the device.
 * applyPolicy is gated on the policy hash: it clears prior state, marks the account pending and
 * saves the hash. It then either notifies about missing data or checks host and email with
 * ExchangeBundles before creating the account. createGmailAccount prepares the account, writes the
 * restriction Bundle and posts a GMAIL notification plus a GMAIL_START pending action whose
 * message carries the account back onto the bus. pendingAccount is shared by applyPolicy, the
 * TaskRunner jobs from onApplyConfiguration and wipe, and the wipe steps that need the account id.
 */
package net.quaritor.mobicontrol.email.exchange.afw;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.annotation.TargetApi;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;

import com.google.common.base.Optional;
import com.google.inject.Inject;

import java.util.Collection;
import java.util.Map;

import net.quaritor.mobicontrol.admin.Admin;
import net.quaritor.mobicontrol.afw.certified.AccountRemover;
import net.quaritor.mobicontrol.certificate.CertificateMetadataStore;
import net.quaritor.mobicontrol.configuration.ConfigurationException;
import net.quaritor.mobicontrol.core.AccountState;
import net.quaritor.mobicontrol.core.R;
import net.quaritor.mobicontrol.email.EmailConfig;
import net.quaritor.mobicontrol.email.EmailPolicy;
import net.quaritor.mobicontrol.email.common.AccountRecord;
import net.quaritor.mobicontrol.email.common.AccountRepository;
import net.quaritor.mobicontrol.email.common.AccountType;
import net.quaritor.mobicontrol.email.common.notification.FeatureNotifier;
import net.quaritor.mobicontrol.email.common.notification.FeatureType;
import net.quaritor.mobicontrol.email.exchange.AccountPreparer;
import net.quaritor.mobicontrol.email.exchange.configuration.BaseExchangeAccount;
import net.quaritor.mobicontrol.email.exchange.configuration.DeviceIdStore;
import net.quaritor.mobicontrol.email.exchange.configuration.ExchangeAccount;
import net.quaritor.mobicontrol.logging.Logger;
import net.quaritor.mobicontrol.messagebus.EventFilter;
import net.quaritor.mobicontrol.messagebus.EventTriggers;
import net.quaritor.mobicontrol.messagebus.Managed;
import net.quaritor.mobicontrol.messagebus.Message;
import net.quaritor.mobicontrol.pendingaction.PendingAction;
import net.quaritor.mobicontrol.pendingaction.PendingActionType;
import net.quaritor.mobicontrol.reporting.StatusCode;
import net.quaritor.mobicontrol.reporting.StatusReporter;
import net.quaritor.mobicontrol.reporting.StatusType;
import net.quaritor.mobicontrol.settings.SectionName;
import net.quaritor.mobicontrol.settings.SettingValue;
import net.quaritor.mobicontrol.settings.SettingsStorage;
import net.quaritor.mobicontrol.task.Task;
import net.quaritor.mobicontrol.task.TaskRunner;
import net.quaritor.mobicontrol.util.StringUtils;
import net.quaritor.mobicontrol.util.functional.collection.ListOptional;
import net.quaritor.mobicontrol.util.functional.function.Filter;

import org.jetbrains.annotations.NotNull;

/**
 * Policy manager responsible for managing Gmail for an Exchange EmailConfig.
 */
@Managed
@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class GmailExchangePolicy implements EmailPolicy {
    /**
     * Sent under the "notify" key of the launch message built by createLaunchMessage.
     */
    static final String LAUNCH_GMAIL_ACTION = "net.quaritor.mobicontrol.ACTION_LAUNCH_GMAIL_APPLICATION";
    /**
     * Package whose application restrictions createGmailAccount writes and internalWipe clears.
     */
    static final String GMAIL_PACKAGE = "com.google.android.gm";
    /**
     * Prefix of the name from getAccountName, which also becomes the device id when none is
     * stored.
     */
    private static final String GMAIL_ACCOUNT_PREFIX = "androidwg";

    private static final String TAG = GmailExchangePolicy.class.getSimpleName();
    private final ComponentName adminComponent;
    private final Logger logger;
    private final Context context;
    private final DevicePolicyManager devicePolicyManager;
    private final AccountState accountState;
    private final TaskRunner taskRunner;
    private final AccountRepository accountRepository;
    private final FeatureNotifier featureNotifier;
    private final DeviceIdStore deviceIdStore;
    private final StatusReporter statusReporter;
    private final CertificateMetadataStore certificateProvider;
    private final SettingsStorage policyHashStore;
    private final AccountPreparer accountPreparer;
    private final AccountManager accountManager;
    /**
     * Removes the device accounts selected by removeGmailAccounts.
     */
    private final AccountRemover accountRemover;

    /**
     * Last account passed to setPendingAccount; internalWipe leaves it set, so later wipes keep
     * using its id.
     */
    private ExchangeAccount pendingAccount;

    /**
     * Constructs a new {@link GmailExchangePolicy} instance.
     *
     * @param context               the application context
     * @param adminComponent        the admin component
     * @param devicePolicyManager   the device policy manager
     * @param accountState          the account state
     * @param accountRepository     the account repository
     * @param featureNotifier       the feature notifier
     * @param taskRunner            the task runner
     * @param deviceIdStore         the store for device id per exchange account
     * @param statusReporter        the status reporter for email reports
     * @param certificateProvider   the certificate provider
     * @param accountPreparer       the account preparer
     * @param accountManager        the account manager
     * @param accountRemover        the account remover
     * @param policyHashStore       the policy hash store
     * @param logger                the logger used for logging output
     */
    @Inject
    public GmailExchangePolicy(
            final Context context,
            @Admin ComponentName adminComponent,
            DevicePolicyManager devicePolicyManager,
            AccountState accountState,
            AccountRepository accountRepository,
            FeatureNotifier featureNotifier,
            TaskRunner taskRunner,
            DeviceIdStore deviceIdStore,
            StatusReporter statusReporter,
            CertificateMetadataStore certificateProvider,
            AccountPreparer accountPreparer,
            AccountManager accountManager,
            AccountRemover accountRemover,
            SettingsStorage policyHashStore,
            final Logger logger) {

        this.adminComponent = adminComponent;
        this.devicePolicyManager = devicePolicyManager;
        this.accountState = accountState;
        this.taskRunner = taskRunner;
        this.deviceIdStore = deviceIdStore;
        this.statusReporter = statusReporter;
        this.featureNotifier = featureNotifier;
        this.accountRepository = accountRepository;
        this.context = context;
        this.certificateProvider = certificateProvider;
        this.accountPreparer = accountPreparer;
        this.accountManager = accountManager;
        this.accountRemover = accountRemover;
        this.policyHashStore = policyHashStore;
        this.logger = logger;
    }

    /**
     * The scheduled task skips work when a Gmail account is already created, and does nothing,
     * with no report, when the account state is invalid. Only GMAIL-typed settings parcels are
     * handled, cast to ExchangeAccount.
     */
    @SuppressWarnings("unused")
    @EventTriggers(@EventFilter("net.quaritor.mobicontrol.eas.Processor"))
    public void onApplyConfiguration(@NotNull final Message message) {
        logger.info("[%s][onExchangeProcessor] - begin", TAG);
        if ("apply_configuration".equals(message.getAction())) {
            taskRunner.execute(new Task<Object, Throwable>() {
                @Override
                protected void executeInternal() {
                    if (accountState.isGmailCreated()) {
                        logger.info("[%s][onExchangeProcessor] Account is already created.", TAG);
                    } else if (accountState.isValid()) {
                        final BaseExchangeAccount parcelable = message.getExtras().getParcelable("settings");
                        if (parcelable != null && parcelable.getAccountType() == AccountType.GMAIL) {
                            createGmailAccount((ExchangeAccount) parcelable);
                        }
                    }
                }
            });
        }
        logger.info("[%s][onExchangeProcessor] - end", TAG);
    }

    /**
     * Only the first map value is applied. There is no certificate-selection step here: any
     * account with email and username goes straight to the host and email check.
     */
    @Override
    public void applyPolicy(@NotNull final Map<String, EmailConfig> configs) throws ConfigurationException {
        logger.info("[%s][apply] started", TAG);
        if (!accountState.isValid()) {
            logger.warn("[%s][apply] *** Invalid EAS config state ***", TAG);
            statusReporter.report(StatusType.Exchange, "", StatusCode.FAILURE);

        } else if (configs.isEmpty()) {
            logger.warn("[%s][apply] No configuration found, wipe current configuration", TAG);
            clearAll(configs);

        } else {
            final ExchangeAccount exchangeAccount = (ExchangeAccount) configs.values().iterator().next();
            // Equal hashes skip everything, including status reporting; getPolicyHash must not
            // return null here.
            if (exchangeAccount.getPolicyHash().equals(exchangeAccount.getStoredPolicyHash())) {
                logger.info("[%s][apply] policy has not changed, doing nothing: %s", TAG, exchangeAccount.getPolicyHash());
            } else {
                logger.info("[%s][apply] policy HAS changed, applying feature: %s | %s", TAG, exchangeAccount.getPolicyHash(), exchangeAccount.getStoredPolicyHash());
                // clearAll runs first so the wipe targets the previous pending account's report
                // and hash, not the new one's.
                clearAll(configs);
                setPendingAccount(exchangeAccount);
                // Saved before validation, so an incomplete account or one that fails the check
                // below still counts as applied on the next call with the same hash.
                savePolicyHash(exchangeAccount);

                if (isIncomplete(exchangeAccount)) {
                    featureNotifier.notify(FeatureType.GMAIL, exchangeAccount);

                } else {
                    if (!ExchangeBundles.matchesHostAndEmail(exchangeAccount)) {
                        // Reports FAILURE with "0" as the second argument, the same value every
                        // report in this class uses, and then throws with the pending account and
                        // saved hash left in place.
                        statusReporter.report(StatusType.Exchange, exchangeAccount.getId(), "0", StatusCode.FAILURE);
                        throw new ConfigurationException("ExchangeEmail",
                                String.format("[%s] Invalid server name or email address: %s, %s",
                                        TAG, exchangeAccount.getHost(), exchangeAccount.getEmail()
                                )
                        );
                    }
                    createGmailAccount(exchangeAccount);
                }
            }
        }
    }

    /**
     * Has no body; in this class changes take effect only through applyPolicy.
     */
    @Override
    public void onConfigChanged(Map<String, EmailConfig> configs) throws ConfigurationException {
    }

    /**
     * Queues the wipe and returns at once; unlike clearAll it leaves the GMAIL and GMAIL_START
     * notifications in place.
     */
    @Override
    public void wipe(final Map<String, EmailConfig> configs) throws ConfigurationException {
        taskRunner.execute(new Task<Object, Throwable>() {
            @Override
            protected void executeInternal() throws Throwable {
                internalWipe(configs);
            }
        });
    }

    /**
     * Absent when no Gmail email is stored; otherwise built from the email that createGmailAccount
     * stores first.
     */
    public Optional<String> getAccountName() {
        final String email = accountState.getGmailEmail();
        return StringUtils.isEmpty(email)
                ? Optional.<String>absent()
                : Optional.of(GMAIL_ACCOUNT_PREFIX + ExchangeRestrictions.accountHash(context, email));
    }

    /**
     * Only email and username are required; password and certificate fields are not checked.
     */
    private static boolean isIncomplete(final ExchangeAccount account) {
        return StringUtils.isEmpty(account.getEmail())
                || StringUtils.isEmpty(account.getUsername());
    }

    private void clearAll(final Map<String, EmailConfig> configs) {
        internalWipe(configs);
        featureNotifier.remove(FeatureType.GMAIL);
        featureNotifier.remove(FeatureType.GMAIL_START);
    }

    /**
     * Runs in this order: status report, stored hash, device Gmail accounts, repository records,
     * created flag, and finally empty restrictions for the Gmail package.
     */
    private void internalWipe(final Map<String, EmailConfig> configs) {
        if (pendingAccount != null) {
            logger.debug("[%s][internalWipe] removing (pending) report: %s", TAG, pendingAccount.getId());
            statusReporter.report(StatusType.Exchange, pendingAccount.getId(), "0");
        }
        // clean up saved policy hash after statusReporter has been updated
        clearSavedPolicyHash();
        // clean up Gmail accounts, while the account repository still knows them
        removeGmailAccounts();
        // clean up internal state
        for (final String key : configs.keySet()) {
            final AccountRecord record = this.accountRepository.findAccount(key);
            if (record != null) {
                this.accountRepository.remove(record);
            }
        }
        // clean up (account) created flag
        accountState.resetGmail();
        accountState.setGmailCreated(false);
        // clean up applied restrictions
        logger.debug("[%s][internalWipe] Clearing AfW application [%s] bundle restrictions ...", TAG, GMAIL_PACKAGE);
        devicePolicyManager.setApplicationRestrictions(adminComponent, GMAIL_PACKAGE, ExchangeBundles.createEmptyBundle());
    }

    private void removeGmailAccounts() {

        final Collection<String> knownEmails = ListOptional.of(accountRepository.getAll())
                .map(new Filter<String, AccountRecord>() {
                    @Override
                    public String filter(AccountRecord item) {
                        return item.getEmail();
                    }
                })
                .toList();

        final Account[] gmailAccounts = ListOptional.of(accountManager.getAccountsByType("com.google.android.gm.exchange"))
                .filter(new Filter<Boolean, Account>() {
                    @Override
                    public Boolean filter(Account item) {
                        return knownEmails.contains(item.name); // only remove accounts known to the account repository
                    }
                })
                .toArray(new Account[0]);

        accountRemover.removeAccounts(gmailAccounts);
    }

    /**
     * Reached from applyPolicy and from TaskRunner tasks; synchronized serializes those calls on
     * this instance.
     */
    private synchronized void createGmailAccount(final ExchangeAccount account) {
        logger.info("[%s][createAfwAccount] - begin", TAG);

        // Re-marks the account pending, which matters for the message-bus path that skips
        // applyPolicy.
        setPendingAccount(account);

        // Stored before the device id lookup because getAccountName reads the Gmail email.
        accountState.setGmailEmail(account.getEmail());

        // store a device id if none has been set yet
        Optional<String> exchangeId = deviceIdStore.getDeviceId();

        // When no id is stored and the account name is absent, nothing is stored and the else
        // branch below only logs. No restrictions are written, and the account stays pending with
        // status UNDEFINED.
        if (!exchangeId.isPresent()) {
            exchangeId = getAccountName();
            if (exchangeId.isPresent()) {
                deviceIdStore.setDeviceId(exchangeId.get());
            }
        }

        if (exchangeId.isPresent()) {
            logger.debug("[%s][createAfwAccount] Setting AfW application [%s] bundle restrictions", TAG, GMAIL_PACKAGE);
            // Preparing comes before the Bundle is built, so changes prepare makes to the account
            // show up in the restrictions.
            accountPreparer.prepare(account);

            devicePolicyManager.setApplicationRestrictions(adminComponent, GMAIL_PACKAGE, ExchangeBundles.createBundle(account, exchangeId.get(), certificateProvider));

            featureNotifier.notify(FeatureType.GMAIL, account.getId());
            // GMAIL_START carries the pending action from buildPendingAction rather than the
            // account id.
            featureNotifier.notify(FeatureType.GMAIL_START, buildPendingAction(account));
        } else {
            logger.error("[%s][createAfwAccount] exchange Id cannot be null for gmail", TAG);
        }

        logger.info("[%s][createAfwAccount] - end", TAG);
    }

    /**
     * Records the account for later wipes and reports its status as UNDEFINED under its id with
     * "0".
     */
    private void setPendingAccount(final ExchangeAccount account) {
        pendingAccount = account;
        statusReporter.report(StatusType.Exchange, account.getId(), "0", StatusCode.UNDEFINED);
    }

    private void savePolicyHash(final ExchangeAccount account) {
        logger.info("[%s][savePolicyHash] setting policy hash: %s|%s|%s", TAG, "XEAS", account.getId(), account.getPolicyHash());
        policyHashStore.setValue(SectionName.of("XEAS", account.getId()), SettingValue.of(account.getPolicyHash()));
    }

    /**
     * With a pending account only that id's hash is deleted. Otherwise each repository record
     * whose email equals the stored Gmail email loses its hash; records without an email, or a
     * null stored email, match nothing.
     */
    private void clearSavedPolicyHash() {
        if (pendingAccount != null) {
            policyHashStore.deleteKey(SectionName.of("XEAS", pendingAccount.getId()));

        } else {
            // without a pending account, clean up the saved policy hash of matching records
            final Collection<AccountRecord> records = accountRepository.getAll();
            for (final AccountRecord record : records) {
                final String email = record.getEmail();
                if (email != null && email.equals(accountState.getGmailEmail())) {
                    logger.info("[%s][clearSavedPolicyHash] removing key: %s", TAG, record.getId());
                    policyHashStore.deleteKey(SectionName.of("XEAS", record.getId()));
                }
            }
        }
    }

    /**
     * Puts the account itself in the "settings" extra, the key onApplyConfiguration reads,
     * together with the launch action under "notify", in an "apply" message on the pending EAS
     * channel.
     */
    private static Message createLaunchMessage(final ExchangeAccount account) {
        final Bundle bundle = new Bundle();
        bundle.putParcelable("settings", account);
        bundle.putString("notify", LAUNCH_GMAIL_ACTION);
        return Message.create("net.quaritor.mobicontrol.policy.messagebus.pending.EAS", "apply", bundle);
    }

    /**
     * Title and details come from string resources, and the action id is set to the account id,
     * tying the pending action to that account.
     */
    private PendingAction buildPendingAction(final ExchangeAccount account) {
        final Message message = createLaunchMessage(account);
        final PendingAction pendingAction = new PendingAction(PendingActionType.EAS_GMAIL_START, context.getString(R.string.str_pending_launch_gmail), context.getString(R.string.str_pending_launch_gmail_details), message);
        pendingAction.setId(account.getId());
        return pendingAction;
    }
}
