/*
 * NetMotion provider for the default client that reuses NetMotionSettingsManager for everything
 * except the client-specific step, passing all four injected collaborators up unchanged.
 */
package net.quaritor.mobicontrol.vpn;

import com.google.inject.Inject;
import com.nmwco.mobility.client.sdk.profile.ManagedProfile;

import net.quaritor.mobicontrol.certificate.CertificateDataStore;
import net.quaritor.mobicontrol.certificate.CertificateMetadataStore;
import net.quaritor.mobicontrol.logging.Logger;

import org.jetbrains.annotations.NotNull;

/**
 * NetMotion profiles ("J") of the default client ("D"): saved through the NetMotion client like its
 * own profiles; the default client's settings carry no warning log settings, so the client's
 * defaults stay.
 */
public class NetMotionPolicyManager extends NetMotionSettingsManager {

    @Inject
    public NetMotionPolicyManager(@NotNull NetMotionVpnClient profileManager,
                                  @NotNull CertificateMetadataStore certificateResolver,
                                  @NotNull CertificateDataStore certificateExtractor,
                                  @NotNull Logger logger) {
        super(profileManager, certificateResolver, certificateExtractor, logger);
    }

    /**
     * Empty: the builder keeps only what the base class put on it, and nothing from the profile's
     * client settings is added.
     */
    @Override
    protected void applyClientSettings(@NotNull ManagedProfile.Builder builder, @NotNull VpnProfile vpnProfile) {
    }
}
