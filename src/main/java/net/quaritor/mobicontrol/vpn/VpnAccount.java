/*
 * Per-profile account data; everything is fixed at construction except the password, which can be
 * replaced in place so a later step can swap the value it holds.
 */
package net.quaritor.mobicontrol.vpn;

/**
 * A VPN profile's account: connection name, host and credentials. The password is kept as sent
 * (encrypted) until a provider decrypts it.
 */
public class VpnAccount {
    private final String name;
    private final String host;
    private final String username;
    /**
     * The only mutable field, so every holder of this account instance sees a change made through
     * setPassword.
     */
    private String password;
    private final String domain;

    public VpnAccount(final String name, final String host, final String username, final String password, final String domain) {
        // VpnSettingsStorage passes the profile name here, so this matches VpnProfile.getName for
        // the profiles it reads.
        this.name = name;
        this.host = host;
        this.username = username;
        this.password = password;
        this.domain = domain;
    }

    public String getName() {
        return name;
    }

    public String getHost() {
        return host;
    }

    public String getUsername() {
        return username;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(final String password) {
        this.password = password;
    }

    public String getDomain() {
        return domain;
    }
}
