/*
 * Immutable record of one pushed profile; VpnSettingsStorage builds it, and VpnProfileManager uses
 * the binding key to pick the provider that receives it.
 */
package net.quaritor.mobicontrol.vpn;

/**
 * A VPN profile the server sent: its name, the (client, profile type) key of its provider, its
 * account, client settings, protocol settings and certificates.
 */
public class VpnProfile {
    private final String name;
    /**
     * Must match a key bound in the provider map; an unmatched key makes VpnProfileManager report
     * that no VPN provider exists.
     */
    private final VpnBindingKey bindingKey;
    private final VpnAccount account;
    private final VpnConfigBase clientSettings;
    /**
     * Read by the provider, which may narrow it to a subtype such as VpnProfileData.
     */
    private final VpnProfileBase protocolSettings;
    private final VpnCertificateConfig certificateSettings;

    public VpnProfile(final String name, final VpnBindingKey bindingKey, final VpnAccount account, final VpnConfigBase clientSettings,
                      final VpnProfileBase protocolSettings, final VpnCertificateConfig certificateSettings) {
        this.name = name;
        this.bindingKey = bindingKey;
        this.account = account;
        this.clientSettings = clientSettings;
        this.protocolSettings = protocolSettings;
        this.certificateSettings = certificateSettings;
    }

    public String getName() {
        return name;
    }

    public VpnAccount getAccount() {
        return account;
    }

    public VpnConfigBase getClientSettings() {
        return clientSettings;
    }

    public VpnProfileBase getProtocolSettings() {
        return protocolSettings;
    }

    public VpnCertificateConfig getCertificateSettings() {
        return certificateSettings;
    }

    public VpnBindingKey getBindingKey() {
        return bindingKey;
    }

    @Override
    public String toString() {
        // Prints only the name, key and host, leaving out the credentials; it calls
        // account.getHost, so account must not be null.
        return "VpnProfile{" + name + ", " + bindingKey + ", host=" + account.getHost() + '}';
    }
}
