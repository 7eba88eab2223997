/*
 * Maps a VpnProfile onto the NetMotion SDK's ManagedProfile and saves, lists and deletes profiles
 * through NetMotionVpnClient. setProfile first deletes any existing profile with the same name,
 * stopping it if it is connected. It then builds a new profile from the name, host, EAP settings,
 * warning-log settings, credentials and certificates, and saves it. Lookups and deletions log SDK
 * failures and carry on. Build and save failures propagate as ConfigurationException. Every call
 * ignores the userId it is given and works against the single profile store the client exposes.
 */
package net.quaritor.mobicontrol.vpn;

import com.google.inject.Inject;
import com.nmwco.mobility.client.sdk.profile.ManagedProfile;
import com.nmwco.mobility.client.sdk.profile.ManagedProfileException;

import net.quaritor.mobicontrol.certificate.CertificateDataStore;
import net.quaritor.mobicontrol.certificate.CertificateMetadata;
import net.quaritor.mobicontrol.certificate.CertificateMetadataStore;
import net.quaritor.mobicontrol.configuration.ConfigurationException;
import net.quaritor.mobicontrol.crypto.PasswordDecryptor;
import net.quaritor.mobicontrol.logging.Logger;
import net.quaritor.mobicontrol.util.StringUtils;

import java.util.Collection;
import java.util.LinkedList;
import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * Responsible for persisting and retrieving NetMotion VPN configuration settings.
 */
public class NetMotionSettingsManager implements ProfileProvider {

    @NotNull private final NetMotionVpnClient profileManager;
    @NotNull private final CertificateMetadataStore certificateResolver;
    @NotNull private final CertificateDataStore certificateExtractor;
    @NotNull private final Logger logger;

    /**
     * Constructs the settings manager used for retrieving and authoring NetMotion VPN.
     *
     * @param certificateResolver   for resolving client certificates
     * @param certificateExtractor  for extracting the encoded key and certificates for transmitting to third-party VPN
     * @param logger                for logging
     */
    @Inject
    public NetMotionSettingsManager(@NotNull NetMotionVpnClient profileManager,
                                    @NotNull CertificateMetadataStore certificateResolver,
                                    @NotNull CertificateDataStore certificateExtractor,
                                    @NotNull Logger logger) {
        this.certificateResolver = certificateResolver;
        this.certificateExtractor = certificateExtractor;
        this.logger = logger;
        this.profileManager = profileManager;
    }

    /**
     * Returns true whenever no exception is thrown. Failures from building or saving surface as a
     * ConfigurationException that includes the VpnException message.
     */
    @Override
    public boolean setProfile(final int userId, @NotNull final VpnProfile vpnProfile) throws ConfigurationException {

        try {
            final String profileName = vpnProfile.getName();

            // We need to remove the VPN profile first
            final Collection<String> profileNames = getProfileNames(0);
            if (profileNames.contains(profileName)) {
                logger.debug("[NetMotionVpnSettingsManager][setProfile] VPN profile '%s' already exists. Deleting it.", profileName);
                // deleteProfile swallows its own errors, so a failed delete does not stop the save
                // below. The save may then meet an existing profile with the same name.
                deleteProfile(0, profileName);
            }

            // Save via the profile manager
            ManagedProfile managedProfile = buildProfile(vpnProfile);
            profileManager.saveConfiguration(managedProfile);
        } catch (VpnException e) {
            throw new ConfigurationException("vpn", String.format("NetMotion connection configuration failed. %s", e.getMessage()), e);
        }

        return true;
    }

    @Override
    public void deleteProfile(final int userId, @NotNull final String profileName) {
        logger.debug("[NetMotionVpnSettingsManager][deleteProfile] profileName: %s", profileName);
        try {
            List<ManagedProfile> managedProfiles = profileManager.getConfigurations();
            for (ManagedProfile managedProfile : managedProfiles) {
                if (profileName.equals(managedProfile.getProfileName())) {
                    logger.debug("[NetMotionVpnSettingsManager][deleteProfile] matching managedProfile: %s", managedProfile);
                    // Stopping can block for up to two seconds waiting for the disconnect. On
                    // timeout it throws, the loop ends, and the remaining matches are left in
                    // place.
                    profileManager.stopConfigurationIfActive(managedProfile);
                    profileManager.removeConfiguration(managedProfile);
                }
            }
        } catch (VpnException e) {
            logger.error(e, "[NetMotionVpnSettingsManager][deleteProfile] failed to delete VPN profile: %s", profileName);
        }
    }

    @Override
    @NotNull
    public Collection<String> getProfileNames(final int userId) {
        // Returns the names collected so far, or an empty list when fetching the configurations
        // fails. Callers therefore cannot tell "no profiles" from "lookup failed".
        Collection<String> profileNames = new LinkedList<>();
        try {
            List<ManagedProfile> managedProfiles = profileManager.getConfigurations();
            for (ManagedProfile managedProfile : managedProfiles) {
                profileNames.add(managedProfile.getProfileName());
            }
        } catch (VpnException e) {
            logger.error(e, "[NetMotionVpnSettingsManager][getManagedProfiles] failed to get managed profiles");
        }
        return profileNames;
    }

    @Override
    public boolean isSupported(final int userId) {
        // Only user 0 is supported, and only while the NetMotion client app is installed.
        return userId == 0 && profileManager.isNetMotionInstalled();
    }

    @NotNull
    private ManagedProfile buildProfile(@NotNull final VpnProfile vpnProfile) throws VpnException {
        ManagedProfile.Builder builder = new ManagedProfile.Builder();

        // Apply name
        final String name = vpnProfile.getName();
        if (StringUtils.isNotEmpty(name)) {
            builder.setName(name);
        }

        // Apply address
        final String address = vpnProfile.getAccount().getHost();
        if (StringUtils.isNotEmpty(address)) {
            builder.setServer(address);
        }

        // Apply the eap settings
        final EapSettings eapSettings = (EapSettings)vpnProfile.getProtocolSettings();
        final String eapHostSuffix = eapSettings.getEapHostSuffix();
        if (StringUtils.isNotEmpty(eapHostSuffix)) {
            builder.setEapHostSuffix(eapHostSuffix);
        }
        builder.setEapValidate(eapSettings.isEapValidate());

        // Apply warning log settings
        applyClientSettings(builder, vpnProfile);

        // Apply credentials and certificates
        applyCredentials(builder, vpnProfile);

        try {
            return builder.createProfile();
        } catch (ManagedProfileException e) {
            throw new VpnException(e.getMessage(), e);
        }
    }

    /**
     * Applies the NetMotion client's ("N") warning log settings.
     */
    protected void applyClientSettings(@NotNull ManagedProfile.Builder builder, @NotNull VpnProfile vpnProfile) {
        // Likewise assumes the client settings are WarningLogSettings.
        final WarningLogSettings settings = (WarningLogSettings)vpnProfile.getClientSettings();

        builder.setSuppressWarnings(settings.getSuppressWarnings())
                .setLoggingEnabled(settings.getLoggingEnabled());
    }

    /**
     * Sets the password, username, domain, user certificate with key, and CA certificate. Each one
     * is added only when present.
     */
    private void applyCredentials(@NotNull ManagedProfile.Builder builder, @NotNull VpnProfile vpnProfile) throws VpnException {

        // Handle the password if available.
        final String encryptedPassword = vpnProfile.getAccount().getPassword();
        if (!StringUtils.isEmpty(encryptedPassword)) {
            try {
                // The stored password is encrypted and is decrypted only here, just before it goes
                // to the builder. A malformed value becomes a VpnException and aborts the build.
                builder.setPassword(PasswordDecryptor.decrypt(encryptedPassword, false));
            } catch (IllegalArgumentException e) {
                throw new VpnException("failed to decrypt password.", e);
            }
        }

        //Add username and domain
        final VpnAccount account = vpnProfile.getAccount();
        final String username = account.getUsername();
        if (StringUtils.isNotEmpty(username)) {
            builder.setUsername(username);
        }
        final String domain = account.getDomain();
        if (StringUtils.isNotEmpty(domain)) {
            builder.setDomain(domain);
        }

        // Handle the user and CA certificates if available.
        final VpnCertificateConfig certificateConfig = vpnProfile.getCertificateSettings();

        // The certificate is looked up by issuer and serial. A null result means no matching
        // certificate is stored, and the profile is built without one.
        final CertificateMetadata userCertificateMetadata = certificateResolver.findByIssuerAndSerial(certificateConfig.getUserCertificateIssuer(), certificateConfig.getUserCertificateSerialNumber());
        logger.debug("[NetMotionVpnSettingsManager][setNetMotionVpnAuthentication] userCertificateMetadata: %s", userCertificateMetadata);
        if (userCertificateMetadata != null) {
            // The user certificate is sent together with its private key, both taken from the same
            // metadata entry.
            builder.setUserCertificate(certificateExtractor.extractCertificate(userCertificateMetadata), certificateExtractor.extractKey(userCertificateMetadata));

        }

        final CertificateMetadata caCertificateMetadata = certificateResolver.findByIssuerAndSerial(certificateConfig.getCaCertificateIssuer(), certificateConfig.getCaCertificateSerialNumber());
        logger.debug("[NetMotionVpnSettingsManager][setNetMotionVpnAuthentication] caCertificateMetadata: %s", caCertificateMetadata);
        if (caCertificateMetadata != null) {
            // Only the certificate is sent for the CA; no key is involved.
            builder.setCACertificate(certificateExtractor.extractCertificate(caCertificateMetadata));
        }
    }
}
