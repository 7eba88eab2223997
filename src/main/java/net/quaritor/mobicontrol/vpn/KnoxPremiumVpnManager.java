/*
 * Manages device-level VPN connections through Knox EnterprisePremiumVpnPolicy, all under the
 * fixed type key KEY_VPN_TYPE and identified by profile name. setProfile builds a full connection
 * from the profile's account, protocol and client settings. It updates the connection under its
 * existing name or creates a new one, and installs CA then user certificates only when the policy
 * accepts the connection. Only container 0 is supported, and only while the policy can list
 * connections; deletion and listing go straight to the policy.
 */
package net.quaritor.mobicontrol.vpn;

import com.google.common.base.Function;
import com.google.common.collect.Lists;
import com.google.inject.Inject;
import com.sec.enterprise.knox.EnterprisePremiumVpnConnection;
import com.sec.enterprise.knox.EnterprisePremiumVpnPolicy;
import com.sec.enterprise.knox.EnterpriseVpnStatusCallback;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import net.quaritor.mobicontrol.certificate.CertificateDataStore;
import net.quaritor.mobicontrol.certificate.CertificateMetadata;
import net.quaritor.mobicontrol.certificate.CertificateMetadataStore;
import net.quaritor.mobicontrol.configuration.ConfigurationException;
import net.quaritor.mobicontrol.crypto.PasswordDecryptor;
import net.quaritor.mobicontrol.logging.Logger;
import net.quaritor.mobicontrol.util.StringUtils;

import org.jetbrains.annotations.NotNull;

public class KnoxPremiumVpnManager implements ProfileProvider {

    /**
     * Type key passed with every policy call that names or lists connections.
     */
    private static final String KEY_VPN_TYPE = "key_vpn";

    private final EnterprisePremiumVpnPolicy premiumVpnPolicy;
    private final CertificateMetadataStore certificateStore;
    private final CertificateDataStore certificateConverter;
    private final Logger logger;

    @Inject
    public KnoxPremiumVpnManager(@NotNull EnterprisePremiumVpnPolicy premiumVpnPolicy, @NotNull CertificateMetadataStore certificateStore,
                                 @NotNull CertificateDataStore certificateConverter, @NotNull Logger logger) {
        this.premiumVpnPolicy = premiumVpnPolicy;
        this.certificateStore = certificateStore;
        this.certificateConverter = certificateConverter;
        this.logger = logger;
    }

    @Override
    public boolean setProfile(int containerId, VpnProfile profile) throws ConfigurationException {
        logger.debug("[%s][setProfile] - begin - profile: %s", getClass().getName(), profile);
        boolean result;

        // Passing the profile name updates the existing connection, while passing null asks for a
        // new one. The policy's boolean is returned as is: false skips certificate installation,
        // and a missing certificate throws.
        if (profileExists(profile)) {
            logger.debug("[%s][setProfile] - profile: %s already exists - update", getClass().getName(), profile);
            result = premiumVpnPolicy.setEnterpriseVpnConnection(buildConnection(profile), profile.getName());
        } else {
            logger.debug("[%s][setProfile] - profile: %s does not exist - create", getClass().getName(), profile);
            result = premiumVpnPolicy.setEnterpriseVpnConnection(buildConnection(profile), null);
        }

        if (result) {
            installCertificates(profile);
        }

        logger.debug("[%s][setProfile] - end, result = %s", getClass().getName(), result);
        return result;
    }

    @Override
    public void deleteProfile(int containerId, String profileName) {
        // Removal returns nothing, and the callback discards any status updates, so the outcome is
        // not observed here.
        premiumVpnPolicy.removeEnterpriseVpnConnection(KEY_VPN_TYPE, profileName, new NoopVpnStatusCallback());
    }

    @Override
    public Collection<String> getProfileNames(int containerId) {
        final List<EnterprisePremiumVpnConnection> allConnections = getEnterpriseConnections();
        // Guava's Lists.transform gives a view backed by the returned list that converts each
        // entry when accessed; a null list becomes an empty modifiable list.
        return (allConnections == null) ? new ArrayList<String>() : Lists.transform(allConnections, toConnectionName());
    }

    @Override
    public boolean isSupported(int containerId) {
        // Listing connections doubles as the availability check, and a null list means
        // unsupported.
        return containerId == 0 && getEnterpriseConnections() != null;
    }

    private List<EnterprisePremiumVpnConnection> getEnterpriseConnections() {
        return premiumVpnPolicy.getAllEnterpriseVpnConnections(KEY_VPN_TYPE);
    }

    private boolean profileExists(VpnProfile profile) {
        final String profileName = profile.getName();
        // Existence means the policy returns a non-null connection for this type key and name.
        final EnterprisePremiumVpnConnection connection = premiumVpnPolicy.getEnterprisePremiumVpnConnection(KEY_VPN_TYPE, profileName);
        return (connection != null);
    }

    /**
     * The protocol and client settings are cast to PremiumVpnProfile and PremiumVpnSettings; any
     * other type throws ClassCastException. The connection is named after the profile, the name it
     * is looked up and removed by.
     */
    private EnterprisePremiumVpnConnection buildConnection(VpnProfile profile) throws ConfigurationException {
        final EnterprisePremiumVpnConnection connection = new EnterprisePremiumVpnConnection();
        final VpnAccount account = profile.getAccount();
        connection.type = KEY_VPN_TYPE;
        connection.name = profile.getName();
        connection.host = account.getHost();
        connection.username = account.getUsername();

        // decrypt password
        try {
            // An empty password is stored unchanged, and anything else is decrypted; decryption
            // errors are rewrapped as ConfigurationException.
            connection.password = (StringUtils.isEmpty(account.getPassword())) ? account.getPassword()
                    : PasswordDecryptor.decrypt(account.getPassword(), false);
        } catch (IllegalArgumentException e) {
            throw new ConfigurationException("vpn", "failed to decrypt password.", e);
        }

        final PremiumVpnProfile premiumProfile = (PremiumVpnProfile) profile.getProtocolSettings();
        // Enum-valued settings are stored in the connection's integer fields through asInteger,
        // while ikeVersion and p1DhGroup are copied as plain ints.
        connection.authMethod = premiumProfile.getAuthMethodSettings().asInteger();
        connection.iPSecIDType = premiumProfile.getIpSecIdType().asInteger();
        connection.psk = premiumProfile.getPresharedKey();
        connection.groupname = premiumProfile.getGroupName();
        connection.ikeVersion = premiumProfile.getIkeVersion();
        connection.mobikeEnabled = premiumProfile.isMobikeEnabled();
        connection.pfs = premiumProfile.isPerfectForwardSecrecy();

        connection.p1Mode = premiumProfile.getP1Mode().asInteger();
        connection.p1DHGroup = premiumProfile.getP1DhGroup();

        connection.splitTunnelType = premiumProfile.getSplitTunnelSettings().asInteger();

        // forward routes are not configured
        connection.forwardRoutes = null;

        // process additional arguments
        final PremiumVpnSettings config = (PremiumVpnSettings) profile.getClientSettings();
        // These client flags come from PremiumVpnSettings, the type VpnSettingsReader produces.
        connection.isUserAuthEnabled = config.isUserAuthEnabled();
        connection.backupServerEnabled = config.isBackupServerEnabled();
        connection.backupVPNServer = config.getBackupServer();
        // The default route is always off, whatever the settings hold.
        connection.isDefaultrouteEnabled = false;
        connection.deadPeerDetect = config.isDeadPeerDetectionEnabled();

        return connection;
    }

    /**
     * Installs the CA certificate before the user certificate, the reverse of the generic
     * manager's order; a missing certificate throws after the connection already exists.
     */
    private void installCertificates(VpnProfile profile) throws ConfigurationException {
        final VpnCertificateConfig certConfig = profile.getCertificateSettings();
        if (certConfig.isCaCertificateEnabled()) {
            installCaCertificate(profile.getName(), certConfig);
        }
        if (certConfig.isUserCertificateEnabled()) {
            installUserCertificate(profile.getName(), certConfig);
        }
    }

    /**
     * Missing metadata throws; otherwise the content and its password are passed to the policy
     * under the type key and profile name.
     */
    private void installUserCertificate(String profileName, VpnCertificateConfig certConfig) throws ConfigurationException {
        CertificateMetadata metadata = certificateStore.findByIssuerAndSerial(certConfig.getUserCertificateIssuer(),
                certConfig.getUserCertificateSerialNumber());
        if (metadata == null) {
            throw new ConfigurationException("vpn", "User certificate for VPN profile does not exist.");
        }
        byte[] userCertBytes = certificateConverter.getCertificateContent(metadata);
        String password = certificateConverter.getCertificatePassword(metadata);
        premiumVpnPolicy.setUserCertificate(KEY_VPN_TYPE, profileName, userCertBytes, password);
    }

    /**
     * Unlike the generic manager, this passes the stored password to the policy along with the CA
     * certificate.
     */
    private void installCaCertificate(String profileName, VpnCertificateConfig certConfig) throws ConfigurationException {

        CertificateMetadata metadata = certificateStore.findByIssuerAndSerial(certConfig.getCaCertificateIssuer(),
                certConfig.getCaCertificateSerialNumber());
        if (metadata == null) {
            throw new ConfigurationException("vpn", "CA certificate for VPN profile does not exist.");
        }
        byte[] caCertBytes = certificateConverter.getCertificateContent(metadata);
        String password = certificateConverter.getCertificatePassword(metadata);
        premiumVpnPolicy.setCACertificate(KEY_VPN_TYPE, profileName, caCertBytes, password);
    }

    /**
     * Null connections map to an empty string, so listing does not fail on a null entry.
     */
    private static Function<EnterprisePremiumVpnConnection, String> toConnectionName() {
        return new Function<EnterprisePremiumVpnConnection, String>() {
            @Override
            public String apply(EnterprisePremiumVpnConnection connection) {
                return connectionName(connection);
            }

            public String connectionName(EnterprisePremiumVpnConnection connection) {
                return (connection == null) ? "" : connection.name;
            }
        };
    }

    // callback that ignores status updates
    private static class NoopVpnStatusCallback extends EnterpriseVpnStatusCallback {
        /**
         * Empty body, so status changes reported after removal are ignored.
         */
        public void statusChanged(String packageName, int status, String statusText) {
        }
    }
}
