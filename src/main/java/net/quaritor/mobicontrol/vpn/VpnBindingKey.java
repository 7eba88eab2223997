/*
 * Immutable value key for the provider map: equality and hash cover both strings, so keys built
 * separately from the same pair find the same entry.
 */
package net.quaritor.mobicontrol.vpn;

import java.util.Objects;

/**
 * The (client, profile type) pair under which a VPN back-end is bound.
 */
public final class VpnBindingKey {
    private final String client;
    private final String profileType;

    /**
     * Private; instances come only from create.
     */
    private VpnBindingKey(final String client, final String profileType) {
        this.client = client;
        this.profileType = profileType;
    }

    public static VpnBindingKey create(final String client, final String profileType) {
        return new VpnBindingKey(client, profileType);
    }

    @Override
    public boolean equals(final Object o) {
        if (!(o instanceof VpnBindingKey)) {
            return false;
        }
        final VpnBindingKey other = (VpnBindingKey) o;
        return client.equals(other.client) && profileType.equals(other.profileType);
    }

    @Override
    public int hashCode() {
        return Objects.hash(client, profileType);
    }

    @Override
    public String toString() {
        // For example create("D", "A") prints as D/A, the form that appears in VpnProfile.toString
        // and the error messages built from it.
        return client + '/' + profileType;
    }
}
