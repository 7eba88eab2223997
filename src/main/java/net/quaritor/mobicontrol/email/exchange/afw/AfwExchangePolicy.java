/*
 * Applies one Exchange email configuration to a managed app by writing application restrictions
 * through DevicePolicyManager, and removes them again on wipe. applyPolicy compares the first
 * config's policy hash with its stored hash. On a change it clears prior state, marks the account
 * pending, saves the new hash, and then either raises a user notification (missing data or
 * certificate choice) or builds the restrictions at once. onApplyConfiguration and wipe queue
 * their work on the TaskRunner, while applyPolicy runs on the caller's thread. pendingAccount is
 * the state they share: the wipe path reads it to know which status report and stored hash to
 * drop.
 */
package net.quaritor.mobicontrol.email.exchange.afw;

import android.annotation.TargetApi;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.os.Build;

import com.google.common.base.Optional;
import com.google.inject.Inject;

import java.util.Collection;
import java.util.Map;

import net.quaritor.mobicontrol.MobiControlException;
import net.quaritor.mobicontrol.admin.Admin;
import net.quaritor.mobicontrol.certificate.CertificateMetadataStore;
import net.quaritor.mobicontrol.configuration.ConfigurationException;
import net.quaritor.mobicontrol.core.AccountState;
import net.quaritor.mobicontrol.crypto.PasswordDecryptor;
import net.quaritor.mobicontrol.email.EmailConfig;
import net.quaritor.mobicontrol.email.EmailPolicy;
import net.quaritor.mobicontrol.email.common.AccountRecord;
import net.quaritor.mobicontrol.email.common.AccountRepository;
import net.quaritor.mobicontrol.email.common.AccountType;
import net.quaritor.mobicontrol.email.common.notification.FeatureNotifier;
import net.quaritor.mobicontrol.email.common.notification.FeatureType;
import net.quaritor.mobicontrol.email.exchange.AccountActivator;
import net.quaritor.mobicontrol.email.exchange.configuration.AfwExchangeAccount;
import net.quaritor.mobicontrol.email.exchange.configuration.BaseExchangeAccount;
import net.quaritor.mobicontrol.email.exchange.configuration.DeviceIdStore;
import net.quaritor.mobicontrol.email.exchange.configuration.ExchangeAccount;
import net.quaritor.mobicontrol.injection.AppPackage;
import net.quaritor.mobicontrol.logging.Logger;
import net.quaritor.mobicontrol.messagebus.EventFilter;
import net.quaritor.mobicontrol.messagebus.EventTriggers;
import net.quaritor.mobicontrol.messagebus.Managed;
import net.quaritor.mobicontrol.messagebus.Message;
import net.quaritor.mobicontrol.messagebus.MessageException;
import net.quaritor.mobicontrol.reporting.StatusCode;
import net.quaritor.mobicontrol.reporting.StatusReporter;
import net.quaritor.mobicontrol.reporting.StatusType;
import net.quaritor.mobicontrol.settings.SectionName;
import net.quaritor.mobicontrol.settings.SettingValue;
import net.quaritor.mobicontrol.settings.SettingsStorage;
import net.quaritor.mobicontrol.task.Task;
import net.quaritor.mobicontrol.task.TaskRunner;
import net.quaritor.mobicontrol.util.StringUtils;

import org.jetbrains.annotations.NotNull;

/**
 * Policy manager applying an Exchange account to the Android for Work email app
 * through application restrictions.
 */
@Deprecated
@Managed
@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class AfwExchangePolicy implements EmailPolicy {

    /**
     * Prepended to ExchangeRestrictions.accountHash of the stored email to form the name returned
     * by getAccountName, which also seeds the device id when none is stored.
     */
    private static final String accountPrefix = "androidw";

    private final Logger logger;

    private final Context context;
    private final String appPackage;
    private final DevicePolicyManager devicePolicyManager;
    private final ComponentName adminComponent;
    private final AccountState accountState;
    private final AccountRepository accountRepository;
    private final FeatureNotifier featureNotifier;
    private final TaskRunner taskRunner;
    private final StatusReporter statusReporter;
    private final DeviceIdStore deviceIdStore;
    /**
     * Handed to ExchangeRestrictions.restrictionsFor when the restriction set for an account is
     * built.
     */
    private final CertificateMetadataStore certificateProvider;
    /**
     * Holds each account's last applied policy hash under section "XEAS" keyed by account id;
     * savePolicyHash writes it and clearSavedPolicyHash deletes it.
     */
    private final SettingsStorage policyHashStore;
    private final AccountActivator accountActivator;

    /**
     * Last account passed to setPendingAccount; internalWipe does not reset it, so later wipes
     * keep targeting this id instead of falling back to the email match in clearSavedPolicyHash.
     */
    private AfwExchangeAccount pendingAccount;

    @Inject
    public AfwExchangePolicy(
            @NotNull final Context context,
            @AppPackage @NotNull final String appPackage,
            @Admin final ComponentName adminComponent,
            @NotNull final DevicePolicyManager devicePolicyManager,
            @NotNull final AccountState accountState,
            @NotNull final AccountRepository accountRepository,
            @NotNull final FeatureNotifier featureNotifier,
            @NotNull final TaskRunner taskRunner,
            @NotNull final DeviceIdStore deviceIdStore,
            @NotNull final StatusReporter statusReporter,
            @NotNull final CertificateMetadataStore certificateProvider,
            @NotNull final AccountActivator accountActivator,
            @NotNull final SettingsStorage policyHashStore,
            @NotNull final Logger logger) {

        this.appPackage = appPackage;
        this.adminComponent = adminComponent;
        this.devicePolicyManager = devicePolicyManager;
        this.accountState = accountState;
        this.taskRunner = taskRunner;
        this.deviceIdStore = deviceIdStore;
        this.featureNotifier = featureNotifier;
        this.statusReporter = statusReporter;
        this.accountRepository = accountRepository;
        this.context = context;
        this.certificateProvider = certificateProvider;
        this.accountActivator = accountActivator;
        this.policyHashStore = policyHashStore;
        this.logger = logger;
    }

    /**
     * Only the "apply_configuration" action does any work, and that work runs later on the
     * TaskRunner, so the begin and end logs bracket only the scheduling, not the account creation.
     */
    @SuppressWarnings("unused")
    @EventTriggers(@EventFilter("net.quaritor.mobicontrol.eas.Processor"))
    public void onApplyConfiguration(@NotNull final Message message) throws MessageException {
        logger.info("[%s][onExchangeProcessor] - begin", getClass().getSimpleName());
        if ("apply_configuration".equals(message.getAction())) {
            taskRunner.execute(new Task<Object, Throwable>() {
                @Override
                protected void executeInternal() throws Throwable {
                    // The created flag is read when the task runs, not when the message arrives.
                    if (accountState.isCreated()) {
                        logger.info("[%s][onExchangeProcessor] Account is already created.", getClass().getSimpleName());
                    } else {
                        final BaseExchangeAccount parcelable = message.getExtras().getParcelable("settings");
                        // The parcel is cast to AfwExchangeAccount only once its type is EXCHANGE;
                        // missing settings and other account types are ignored without a report.
                        if (parcelable != null && parcelable.getAccountType() == AccountType.EXCHANGE) {
                            createAfwAccount((AfwExchangeAccount) parcelable);
                        }
                    }
                }
            });
        }
        logger.info("[%s][onExchangeProcessor] - end", getClass().getSimpleName());
    }

    /**
     * Only the first value of the map is applied, so with several configs the map's iteration
     * order decides which one. An invalid account state reports a failure with an empty id and
     * returns without throwing.
     */
    @Override
    public void applyPolicy(@NotNull final Map<String, EmailConfig> configs) throws ConfigurationException {
        logger.info("[%s][apply] started", getClass().getSimpleName());
        if (!accountState.isValid()) {
            logger.warn("[%s][apply] *** Invalid EAS config state ***", getClass().getSimpleName());
            statusReporter.report(StatusType.Exchange, "", StatusCode.FAILURE);

        } else if (configs.isEmpty()) {
            logger.warn("[%s][apply] No configuration found, wipe current configuration", getClass().getSimpleName());
            clearAll(configs);

        } else {
            final AfwExchangeAccount exchangeAccount = (AfwExchangeAccount) configs.values().iterator().next();
            // Equal hashes mean this policy was already applied, so nothing is cleared or
            // re-reported; getPolicyHash must not return null here.
            if (exchangeAccount.getPolicyHash().equals(exchangeAccount.getStoredPolicyHash())) {
                logger.info("[%s][apply] policy has not changed, doing nothing: %s", getClass().getSimpleName(), exchangeAccount.getPolicyHash());

            } else {
                logger.info("[%s][apply] policy HAS changed, applying feature: %s | %s", getClass().getSimpleName(), exchangeAccount.getPolicyHash(), exchangeAccount.getStoredPolicyHash());
                // clearAll runs before setPendingAccount, so the wipe drops the status report and
                // stored hash of the previous pending account rather than those of the new one.
                clearAll(configs);
                setPendingAccount(exchangeAccount);
                // The hash is saved before validation, so an incomplete account, a pending
                // certificate choice or an invalid host that throws below still counts as applied
                // on the next call with the same hash.
                savePolicyHash(exchangeAccount);

                // Missing email or username, or a blank password without a required certificate,
                // hands the account to the user through the EXCHANGE notification instead of
                // creating it.
                if (isIncomplete(exchangeAccount)) {
                    featureNotifier.notify(FeatureType.EXCHANGE, exchangeAccount);

                } else if (needsCertificateSelection(exchangeAccount)) {
                    logger.info("[%s] User interaction required to select certificate", getClass().getSimpleName());
                    featureNotifier.notify(FeatureType.EXCHANGE_SELECT_CERTIFICATE, exchangeAccount);

                } else {
                    if (!ExchangeRestrictions.hasSupportForAfw(exchangeAccount)) {
                        // This failure report carries the account id, unlike the invalid-state
                        // report above; the exception leaves the pending account and saved hash in
                        // place.
                        statusReporter.report(StatusType.Exchange, exchangeAccount.getId(), "", StatusCode.FAILURE);
                        throw new ConfigurationException("ExchangeEmail",
                                String.format("[%s] Invalid server name or email address: %s, %s",
                                        getClass().getSimpleName(), exchangeAccount.getHost(), exchangeAccount.getEmail()
                                )
                        );
                    }
                    createAfwAccount(exchangeAccount);
                }
                logger.info("[%s][apply] end", getClass().getSimpleName());
            }
        }
    }

    /**
     * Has no body; in this class configuration changes take effect only through applyPolicy.
     */
    @Override
    public void onConfigChanged(Map<String, EmailConfig> configs) throws ConfigurationException {
    }

    /**
     * Queues the wipe and returns at once; unlike clearAll it leaves the EXCHANGE feature
     * notification in place.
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
     * Absent when no email is stored; otherwise derived from the email that createAfwAccount
     * stores through accountState.setEmail.
     */
    public Optional<String> getAccountName() {
        final String email = accountState.getStoredEmail();
        return StringUtils.isEmpty(email)
                ? Optional.<String>absent()
                : Optional.of(accountPrefix + ExchangeRestrictions.accountHash(context, email));

    }

    private static boolean isIncomplete(final AfwExchangeAccount account) {
        return StringUtils.isEmpty(account.getEmail())
                || StringUtils.isEmpty(account.getUsername())
                || lacksSignInData(account);
    }

    /**
     * A blank password is accepted only when ExchangeRestrictions.requiresCertificate holds for
     * the account.
     */
    private static boolean lacksSignInData(final AfwExchangeAccount account) {
        return StringUtils.isEmpty(account.getPassword()) && !ExchangeRestrictions.requiresCertificate(account);
    }

    /**
     * Any one of the three checks routes the account to the certificate-selection notification.
     * Because requiresCertificate alone suffices, an account that needs a certificate never
     * reaches createAfwAccount from applyPolicy unless a subclass overrides this method.
     */
    protected boolean needsCertificateSelection(final AfwExchangeAccount account) {
        return ExchangeRestrictions.requiresCertificate(account)

                || ExchangeRestrictions.hasCertificateOnly(account)

                || ExchangeRestrictions.usesCertificateLogin(account)
                ;
    }

    /**
     * Used by applyPolicy both for an empty map and for a changed hash; besides the wipe it
     * removes the EXCHANGE notification.
     */
    private void clearAll(final Map<String, EmailConfig> configs) {
        internalWipe(configs);
        featureNotifier.remove(FeatureType.EXCHANGE);
    }

    /**
     * Synchronous teardown shared by clearAll and the queued wipe. It drops the pending status
     * report, the stored hash, the repository records matching the config keys and the created
     * flag, and finally replaces the app restrictions with an empty set.
     */
    private void internalWipe(final Map<String, EmailConfig> configs) {
        if (pendingAccount != null) {
            logger.debug("[%s][internalWipe] removing (pending) report: %s", getClass().getSimpleName(), pendingAccount.getId());
            statusReporter.report(StatusType.Exchange, pendingAccount.getId(), "");
        }
        // clean up saved policy hash after statusReporter has been updated
        clearSavedPolicyHash();
        // clean up internal state
        for (final String key : configs.keySet()) {
            // Config keys are looked up as repository keys; keys without a record are skipped.
            final AccountRecord record = accountRepository.findAccount(key);
            if (record != null) {
                accountRepository.remove(record);
            }
        }
        // clean up (account) created flag
        accountState.reset();
        // Clearing the created flag lets a later onApplyConfiguration task create an account
        // again.
        accountState.setCreated(false);
        // clean up applied restrictions
        logger.debug("[%s][internalWipe] Clearing AfW application [%s] bundle restrictions ...", getClass().getSimpleName(), appPackage);
        devicePolicyManager.setApplicationRestrictions(adminComponent, appPackage, ExchangeRestrictions.emptyRestrictions());
    }

    /**
     * Reached from applyPolicy on the caller's thread and from TaskRunner tasks; synchronized
     * serializes those calls on this instance.
     */
    private synchronized void createAfwAccount(final AfwExchangeAccount account) {
        logger.info("[%s][createAfwAccount] - begin", getClass().getSimpleName());

        // Marks the account pending with status UNDEFINED again even when applyPolicy already did
        // so; the message-bus path reaches this method without going through applyPolicy.
        setPendingAccount(account);

        // Stored before the device id step because getAccountName derives its name from the stored
        // email.
        accountState.setEmail(account.getEmail());

        // store a device id if none has been set yet
        if (!deviceIdStore.getDeviceId().isPresent()) {
            // Only the first account seeds the device id; later accounts reuse the stored one.
            deviceIdStore.setDeviceId(getAccountName().get());
        }

        if (!StringUtils.isEmpty(account.getPassword())) {
            // Decrypts the password in place on the account object, so after this call the account
            // holds the decrypted value.
            account.setPassword(PasswordDecryptor.decrypt(account.getPassword(), false));
        }

        logger.debug("[%s][createAfwAccount] Setting AfW application [%s] bundle restrictions ...", getClass().getSimpleName(), appPackage);
        // register the new account
        devicePolicyManager.setApplicationRestrictions(
                adminComponent,
                appPackage,
                ExchangeRestrictions.restrictionsFor(
                        account,
                        deviceIdStore.getDeviceId().get(),
                        certificateProvider
                )
        );
        // Activation happens before the app is enabled. If enableApp throws MobiControlException,
        // the activation is rolled back and no EXCHANGE notification is raised, but the
        // restrictions set above remain.
        accountActivator.activate(account);
        try {
            ExchangeRestrictions.enableApp(context, appPackage);
            featureNotifier.notify(FeatureType.EXCHANGE, account.getId());
        } catch (MobiControlException e) {
            logger.error(e, "[%s][addAccountListenerAndActivate] Cannot find android work app", getClass().getSimpleName());
            accountActivator.rollback(account);
        }

        logger.info("[%s][createAfwAccount] - end", getClass().getSimpleName());
    }

    /**
     * Records the account for later wipes and reports its status as UNDEFINED under its id.
     */
    private void setPendingAccount(final AfwExchangeAccount account) {
        pendingAccount = account;
        statusReporter.report(StatusType.Exchange, account.getId(), "", StatusCode.UNDEFINED);
    }

    private void savePolicyHash(final ExchangeAccount account) {
        logger.info("[%s][savePolicyHash] setting policy hash: %s|%s|%s", getClass().getSimpleName(), "XEAS", account.getId(), account.getPolicyHash());
        policyHashStore.setValue(SectionName.of("XEAS", account.getId()), SettingValue.of(account.getPolicyHash()));
    }

    /**
     * With a pending account only that id's hash is deleted. Otherwise every repository record
     * whose email equals the stored email loses its hash, so several records sharing one email are
     * all cleared.
     */
    private void clearSavedPolicyHash() {
        if (pendingAccount != null) {
            policyHashStore.deleteKey(SectionName.of("XEAS", pendingAccount.getId()));

        } else {
            // without a pending account, clean up the saved policy hash of matching records
            final Collection<AccountRecord> records = accountRepository.getAll();
            for (final AccountRecord record : records) {
                final String email = record.getEmail();
                // Records without an email are skipped, and a null stored email matches no record.
                if (email != null && email.equals(accountState.getStoredEmail())) {
                    logger.info("[%s][clearSavedPolicyHash] removing key: %s", getClass().getSimpleName(), record.getId());
                    policyHashStore.deleteKey(SectionName.of("XEAS", record.getId()));
                }
            }
        }
    }
}
