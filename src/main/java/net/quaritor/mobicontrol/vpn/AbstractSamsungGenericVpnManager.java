/*
 * Configures vendor VPN profiles inside Knox containers through GenericVpnPolicy; subclasses
 * supply only the vendor client package name. setProfile checks that the client is installed, then
 * obtains the policy, blocking until a bind-result event arrives or five seconds pass. It then
 * replaces any profile with the same name, creates the new one from the mapped profile and
 * installs its certificates, and unless activation is disabled it adds all container packages to
 * the profile and activates it. getPolicyBlocking and onVpnBindResult share one monitor: the first
 * waits on it, the second wakes it for events naming this vendor's package.
 */
package net.quaritor.mobicontrol.vpn;

import android.content.Context;

import com.sec.enterprise.knox.EnterpriseKnoxManager;
import com.sec.enterprise.knox.GenericVpnPolicy;

import java.util.Collection;
import java.util.Collections;
import java.util.List;

import net.quaritor.mobicontrol.annotation.VisibleForTesting;
import net.quaritor.mobicontrol.certificate.CertificateDataStore;
import net.quaritor.mobicontrol.certificate.CertificateMetadata;
import net.quaritor.mobicontrol.certificate.CertificateMetadataStore;
import net.quaritor.mobicontrol.configuration.ConfigurationException;
import net.quaritor.mobicontrol.core.resources.R;
import net.quaritor.mobicontrol.crypto.PasswordDecryptor;
import net.quaritor.mobicontrol.knox.container.KnoxApplicationPolicyManager;
import net.quaritor.mobicontrol.logging.Logger;
import net.quaritor.mobicontrol.messagebus.EventFilter;
import net.quaritor.mobicontrol.messagebus.EventTriggers;
import net.quaritor.mobicontrol.messagebus.Managed;
import net.quaritor.mobicontrol.messagebus.Message;
import net.quaritor.mobicontrol.util.StringUtils;
import net.quaritor.mobicontrol.vpn.netmotion.model.ProfileMapper;

import org.jetbrains.annotations.NotNull;

/**
 * Abstract class containing common methods for managing vendor VPN profiles through Knox GenericVpnPolicy.
 */
@Managed
public abstract class AbstractSamsungGenericVpnManager implements ProfileProvider {

    /**
     * Time (in milliseconds) for which we wait for the VPN bind result.
     */
    private static final int BIND_TIMEOUT_MS = 5 * 1000;

    /**
     * Monitor shared by getPolicyBlocking, which waits on it after requesting the policy, and
     * onVpnBindResult, which notifies it; both calls must hold it.
     */
    private final Object lock = new Object();
    private final Context context;
    private final EnterpriseKnoxManager knoxManager;
    private final KnoxApplicationPolicyManager applicationPolicyManager;
    private final ProfileMapper profileMapper;
    private final CertificateMetadataStore certificateStore;
    /**
     * Supplies certificate bytes and certificate passwords from stored metadata found through
     * certificateStore.
     */
    private final CertificateDataStore certificateConverter;
    /**
     * Turns a non-zero policy result code into the detail text of a thrown ConfigurationException.
     */
    private final VpnErrorMessages errorFormatter;
    private final Logger logger;

    public AbstractSamsungGenericVpnManager(@NotNull Context context, @NotNull EnterpriseKnoxManager knoxManager,
                                            @NotNull KnoxApplicationPolicyManager applicationPolicyManager, @NotNull ProfileMapper profileMapper,
                                            @NotNull CertificateMetadataStore certificateStore,
                                            @NotNull CertificateDataStore certificateConverter,
                                            @NotNull VpnErrorMessages errorFormatter,
                                            @NotNull Logger logger) {
        this.context = context;
        this.knoxManager = knoxManager;
        this.applicationPolicyManager = applicationPolicyManager;

        this.profileMapper = profileMapper;
        this.certificateStore = certificateStore;
        this.certificateConverter = certificateConverter;
        this.errorFormatter = errorFormatter;
        this.logger = logger;
    }

    /**
     * Returns false without touching the device when the client settings are not a
     * FlaggedVpnConfig; otherwise it returns true or throws. With activation disabled, the profile
     * and its certificates are still created, but no packages are attached and the profile is not
     * activated.
     */
    @Override
    public boolean setProfile(int containerId, VpnProfile profile) throws ConfigurationException {
        logger.debug("[%s][setProfile] - begin - profile: %s", getClass().getName(), profile);

        VpnConfigBase vpnConfig = profile.getClientSettings();
        if (!(vpnConfig instanceof FlaggedVpnConfig)) {
            return false;
        }

        GenericVpnPolicy policy = createProfile(containerId, profile);

        if (!((FlaggedVpnConfig) vpnConfig).isActivationDisabled()) {
            // Packages are attached before activation, and a failure in either step throws, so the
            // profile can remain created but inactive.
            addContainerPackages(containerId, profile, policy);
            activateProfile(profile, policy);
        }

        return true;
    }

    /**
     * A bind failure is reported twice, once as a localized log entry naming profile, package and
     * container and once as a ConfigurationException with fixed English text.
     */
    @NotNull
    private GenericVpnPolicy createProfile(int containerId, VpnProfile profile) throws ConfigurationException {
        final String profileName = profile.getName();
        // Container 0, or a container without the vendor package, fails here before any bind is
        // attempted.
        if (!isSupported(containerId)) {
            logger.error(String.format(context.getString(R.string.error_vpn_samsung_generic_bind), profileName, getPackageName(),
                    Integer.toString(containerId)));
            throw new ConfigurationException("vpn",
                    "VPN client was not detected in the container. Please install the VPN client.");
        }

        // Blocks for up to BIND_TIMEOUT_MS; a null result means the Knox manager returned no
        // policy.
        final GenericVpnPolicy policy = getPolicyBlocking(containerId);
        if (policy == null) {
            logger.error(String.format(context.getString(R.string.error_vpn_samsung_generic_bind), profileName, getPackageName(),
                    Integer.toString(containerId)));
            throw new ConfigurationException("vpn", "Unable to Configure VPN client. Please try rebooting your device.");
        }

        // remove any existing profile with the same name
        removeProfile(profileName, policy);

        // decrypt password
        decryptPassword(profile);

        // Creation runs only after the same-named profile is removed and the password is
        // decrypted, so the mapper receives the decrypted password; any non-zero result aborts
        // before certificates are touched.
        final int createResult = policy.createVpnProfile(profileMapper.map(profile));
        logger.debug("[%s][setProfile] - profile: %s create %d", getClass().getName(), profile, createResult);
        if (createResult != 0) {
            throw new ConfigurationException("vpn", String.format(context.getString(R.string.error_vpn_samsung_generic_create),
                    profileName, errorFormatter.buildErrorMessage(policy, createResult, profileName)));
        }

        // The user certificate is installed before the CA certificate, and the first failure
        // throws and leaves the newly created profile in place.
        final VpnCertificateConfig certConfig = profile.getCertificateSettings();
        if (certConfig.isUserCertificateEnabled()) {
            installUserCertificate(profileName, policy, certConfig);
        }

        if (certConfig.isCaCertificateEnabled()) {
            installCaCertificate(profileName, policy, certConfig);
        }

        return policy;
    }

    /**
     * Fails in two distinct ways: LOAD_CA_CERT when no stored certificate matches the CA issuer
     * and serial, and ADD_CA_CERT when the policy rejects the bytes.
     */
    private void installCaCertificate(String profileName, GenericVpnPolicy policy, VpnCertificateConfig certConfig)
            throws ConfigurationException {
        final byte[] caBytes = loadCaCertificateBytes(certConfig);
        if (caBytes == null) {
            final String errorMessage = VpnErrorMessages.CertErrorType.LOAD_CA_CERT.getErrorMessage(context, profileName);
            throw new ConfigurationException("vpn", errorMessage);
        }
        final boolean success = policy.setCACertificate(profileName, caBytes);
        logger.debug("[SamsungGenericVpnManager][createProfile] ca certificate installation success = %s", success);

        if (!success) {
            final String errorMessage = VpnErrorMessages.CertErrorType.ADD_CA_CERT.getErrorMessage(context, profileName);
            throw new ConfigurationException("vpn", errorMessage);
        }
    }

    /**
     * The stored certificate password goes to the policy together with the bytes; LOAD_USER_CERT
     * means no stored match was found, and ADD_USER_CERT means the policy refused the certificate.
     */
    private void installUserCertificate(String profileName, GenericVpnPolicy policy, VpnCertificateConfig certConfig)
            throws ConfigurationException {
        final byte[] userCertBytes = loadUserCertificateBytes(certConfig);
        if (userCertBytes == null) {
            final String errorMessage = VpnErrorMessages.CertErrorType.LOAD_USER_CERT.getErrorMessage(context, profileName);
            throw new ConfigurationException("vpn", errorMessage);
        }
        final boolean success = policy.setUserCertificate(profileName, userCertBytes, getUserCertificatePassword(certConfig));
        logger.debug("[SamsungGenericVpnManager][createProfile] user certificate installation success = %s", success);

        if (!success) {
            final String errorMessage = VpnErrorMessages.CertErrorType.ADD_USER_CERT.getErrorMessage(context, profileName);
            throw new ConfigurationException("vpn", errorMessage);
        }
    }

    /**
     * Looks up metadata by the user certificate's issuer and serial number, then reads its content
     * through the converter.
     */
    private byte[] loadUserCertificateBytes(VpnCertificateConfig certConfig) {
        final CertificateMetadata metadata = certificateStore.findByIssuerAndSerial(certConfig.getUserCertificateIssuer(),
                certConfig.getUserCertificateSerialNumber());
        // null when no certificate is recorded under that issuer and serial
        return metadata == null ? null : certificateConverter.getCertificateContent(metadata);
    }

    /**
     * Repeats the same issuer and serial lookup as loadUserCertificateBytes, but reads the
     * password that unlocks the stored certificate.
     */
    private String getUserCertificatePassword(VpnCertificateConfig certConfig) {
        final CertificateMetadata metadata = certificateStore.findByIssuerAndSerial(certConfig.getUserCertificateIssuer(),
                certConfig.getUserCertificateSerialNumber());
        return metadata == null ? null : certificateConverter.getCertificatePassword(metadata);
    }

    /**
     * Same lookup as the user variant, but keyed on the CA certificate's issuer and serial number.
     */
    private byte[] loadCaCertificateBytes(VpnCertificateConfig certConfig) {
        final CertificateMetadata metadata = certificateStore.findByIssuerAndSerial(certConfig.getCaCertificateIssuer(),
                certConfig.getCaCertificateSerialNumber());
        return metadata == null ? null : certificateConverter.getCertificateContent(metadata);
    }

    /**
     * Attaches every package in the container to the named profile; any non-zero code becomes a
     * localized add error that includes the formatter's detail.
     */
    private void addContainerPackages(int containerId, VpnProfile profile, GenericVpnPolicy policy) throws ConfigurationException {
        final String profileName = profile.getName();
        final int addPackagesResult = policy.addAllContainerPackagesToVpn(containerId, profileName);
        logger.debug("[%s][setProfile] - profile: %s add packages %d", getClass().getName(), profile, addPackagesResult);
        if (addPackagesResult != 0) {
            throw new ConfigurationException("vpn", String.format(context.getString(R.string.error_vpn_samsung_generic_add),
                    profileName, errorFormatter.buildErrorMessage(policy, addPackagesResult, profileName)));
        }
    }

    /**
     * Activates by passing true; removeProfile makes the same call with false to deactivate before
     * removal.
     */
    private void activateProfile(VpnProfile profile, GenericVpnPolicy policy) throws ConfigurationException {
        final String profileName = profile.getName();
        final int result = policy.activateVpnProfile(profileName, true);
        logger.debug("[%s][setProfile] - end, result = %s", getClass().getName(), result);
        if (result != 0) {
            throw new ConfigurationException("vpn", String.format(context.getString(R.string.error_vpn_samsung_generic_activate),
                    profileName, errorFormatter.buildErrorMessage(policy, result, profileName)));
        }
    }

    /**
     * Requests the policy, then waits on the lock until onVpnBindResult notifies for this package
     * or 5000 ms pass; the policy object is returned either way, and the caller cannot tell a
     * timeout from a bind. Because the lock is held across the request, a notify from another
     * thread cannot run until wait releases the lock. An interrupt ends the wait early and is only
     * logged, and the policy already obtained is still returned.
     */
    @VisibleForTesting
    GenericVpnPolicy getPolicyBlocking(int containerId) {
        GenericVpnPolicy policy = null;

        synchronized (lock) {
            try {
                policy = knoxManager.getGenericVpnPolicy(getPackageName(), containerId);
                // now lock and wait until the bind result arrives or the timeout expires
                lock.wait(BIND_TIMEOUT_MS);
            } catch (InterruptedException e) {
                logger.debug("[%s][handleBindingTimeout]: %s", getClass().getName(), e);
            }
        }
        return policy;
    }

    @Override
    public void deleteProfile(int containerId, String profileName) {
        // Does nothing when no policy is obtained or when no profile has that name.
        final GenericVpnPolicy policy = getPolicyBlocking(containerId);
        if (policy != null) {
            removeProfile(profileName, policy);
        }
    }

    /**
     * A null or empty string from getVpnProfile counts as an absent profile. The deactivation and
     * removal codes are only logged, so createProfile goes on even if removal fails.
     */
    private void removeProfile(String profileName, @NotNull GenericVpnPolicy policy) {
        // check if exists or not
        final String vpnProfile = policy.getVpnProfile(profileName);
        if (vpnProfile != null && vpnProfile.length() > 0) {
            // deactivate before removing
            final int activationResult = policy.activateVpnProfile(profileName, false);
            logger.debug("[%s][doDeletePofile] - profile: %s de-activate %d", getClass().getName(), profileName, activationResult);

            final int removeResult = policy.removeVpnProfile(profileName);
            logger.debug("[%s][doDeletePofile] - profile: %s remove %d", getClass().getName(), profileName, removeResult);
        }
    }

    @Override
    public Collection<String> getProfileNames(int containerId) {
        // Yields an empty list both when no policy is obtained and when the policy returns null.
        final GenericVpnPolicy policy = getPolicyBlocking(containerId);
        final List<String> result;
        if (policy == null) {
            result = Collections.emptyList();
        } else {
            final List<String> allVpnProfiles = policy.getAllVpnProfiles();
            result = allVpnProfiles != null ? allVpnProfiles : Collections.<String>emptyList();
        }
        return result;
    }

    @Override
    public boolean isSupported(int containerId) {
        // Container 0 is never supported here, whereas KnoxPremiumVpnManager supports only
        // container 0.
        return containerId != 0 && isPackageInstalled(containerId);
    }

    /**
     * Wakes up threads waiting for this vendor's VPN client to bind.
     *
     * @param event bind result message
     */
    @SuppressWarnings("UnusedDeclaration")
    @EventTriggers(@EventFilter("net.quaritor.mobicontrol.vpn.VPN_BIND_RESULT"))
    public void onVpnBindResult(Message event) {
        // The vendor match is case-insensitive, unlike the exact match in isPackageInstalled.
        // Events for other vendors are ignored, and notifyAll wakes every thread waiting in
        // getPolicyBlocking, whatever container it asked for.
        final String vendor = event.getExtras().getString("vpn_bind_vendor");
        if (vendor != null && vendor.equalsIgnoreCase(getPackageName())) {
            synchronized (lock) {
                lock.notifyAll();
            }
        }
    }

    /**
     * Runs an exact, case-sensitive linear search of the container's installed packages and stops
     * at the first match.
     */
    @VisibleForTesting
    boolean isPackageInstalled(int containerId) {
        boolean result = false;

        final List<String> installedPackages = applicationPolicyManager.getInstalledPackages(containerId);
        for (String packageName : installedPackages) {
            if (getPackageName().equals(packageName)) {
                result = true;
                break;
            }
        }

        return result;
    }

    /**
     * Vendor client package used for the install check, the policy request, bind-event matching
     * and error messages.
     */
    protected abstract String getPackageName();

    /**
     * Replaces the account password in place with its decrypted form and leaves an empty password
     * untouched; decryption errors arrive as IllegalArgumentException and are rewrapped.
     */
    private void decryptPassword(VpnProfile profile) throws ConfigurationException {
        final VpnAccount account = profile.getAccount();
        final String encryptedPassword = account.getPassword();
        if (!StringUtils.isEmpty(encryptedPassword)) {
            try {
                account.setPassword(PasswordDecryptor.decrypt(encryptedPassword, false));
            } catch (IllegalArgumentException e) {
                throw new ConfigurationException("vpn", "failed to decrypt password.", e);
            }
        }
    }
}
