/*
 * Client for the NetMotion service that subclasses the binder, so each call goes through
 * getBoundService and binds first if needed. Each method wraps SDK MobilityServiceException in
 * VpnException. stopConfigurationIfActive works with the shared NetMotionStateListener: it resets
 * the latch, requests the stop, then blocks until a disconnect callback arrives or two seconds
 * pass.
 */
package net.quaritor.mobicontrol.vpn;

import android.content.Context;
import android.os.Bundle;

import com.google.inject.Inject;
import com.nmwco.mobility.client.sdk.profile.ManagedProfile;
import com.nmwco.mobility.client.sdk.service.MobilityClientService;
import com.nmwco.mobility.client.sdk.service.MobilityServiceException;
import com.nmwco.mobility.client.sdk.state.MobilityState;

import net.quaritor.mobicontrol.logging.Logger;

import java.util.Collections;
import java.util.List;
import java.util.UUID;

import org.jetbrains.annotations.NotNull;

class NetMotionVpnClient extends NetMotionServiceBinder {

    @NotNull private final NetMotionStateListener stateListener;
    @NotNull private final Logger logger;

    @Inject
    public NetMotionVpnClient(@NotNull Context context,
                              @NotNull MobilityClientService service,
                              @NotNull NetMotionStateListener stateListener,
                              @NotNull Logger logger) {
        super(context, service, stateListener, logger);
        this.stateListener = stateListener;
        this.logger = logger;
    }

    /**
     * Builds a one-line log description of the profile with the password masked as ****. Username,
     * server, domain and other fields appear as stored.
     */
    public static String describeProfile(@NotNull ManagedProfile managedProfile) {
        return "ProfileName: " + managedProfile.getProfileName() + " | ServerAddress: " + managedProfile.getServerAddress()
                + " | UserName: " + managedProfile.getUsername() + " | Password: **** | Domain: " + managedProfile.getDomain()
                + " | hasUserCertificatePayload: " + managedProfile.hasUserCertificatePaylod()
                + " | hasCACertificatePayload: " + managedProfile.hasCACertificatePayload()
                + " | DeviceName: " + managedProfile.getDeviceName()
                + " | SuppressWarnings: " + managedProfile.suppressWarnings()
                + " | DebugLogging: " + managedProfile.getDebugLogging()
                + " | EapHostSuffix: " + managedProfile.getEapHostSuffix()
                + " | EapValidate: " + managedProfile.getEapValidate();
    }

    /**
     * Returns the UUID that the service reports for the saved profile.
     */
    public UUID saveConfiguration(@NotNull ManagedProfile managedProfile) throws VpnException {

        logger.debug("[NetMotionVpnManager][saveConfiguration] managedProfile: %s",
                describeProfile(managedProfile));

        try {
            return getBoundService().saveConfiguration(managedProfile);
        } catch (MobilityServiceException e) {
            throw new VpnException(e.getMessage(), e);
        }
    }

    /**
     * Stops the profile only if the service reports a state other than DISCONNECTED and the active
     * profile UUID matches this profile's. Otherwise it does nothing. It is synchronized, so two
     * stops cannot share the single latch at once.
     */
    public synchronized void stopConfigurationIfActive(@NotNull ManagedProfile managedProfile) throws VpnException {
        try {
            Bundle mobilityState = getBoundService().getState();
            MobilityState.ConnectionState state = (MobilityState.ConnectionState)mobilityState.getSerializable("State");
            UUID mobilityProfileId = (UUID)mobilityState.getSerializable("Uuid");
            // A missing "Uuid" extra yields null, which equals no profile UUID, so nothing is
            // stopped.
            if (state != MobilityState.ConnectionState.DISCONNECTED && managedProfile.getProfileUuid().equals(mobilityProfileId)) {
                logger.debug("[NetMotionVpnManager][stopConfigurationIfActive] stopping managedProfile: %s", managedProfile);
                // The latch is reset before the stop is requested, so a disconnect callback that
                // arrives quickly still counts down the fresh latch instead of being missed.
                stateListener.reset();
                getBoundService().stopConfiguration(managedProfile);
                boolean disconnected = stateListener.awaitDisconnect();
                if (!disconnected) {
                    // Reaching here means no DISCONNECTED update arrived within the two-second
                    // timeout. The profile may still be connected, so the caller must not assume
                    // it stopped.
                    throw new VpnException("Timed out while stopping configuration: " + managedProfile);
                }
            }
        } catch (MobilityServiceException e) {
            throw new VpnException(e.getMessage(), e);
        }
    }

    public boolean removeConfiguration(@NotNull ManagedProfile managedProfile) throws VpnException {
        try {
            return getBoundService().removeConfiguration(managedProfile);
        } catch (MobilityServiceException e) {
            throw new VpnException(e.getMessage(), e);
        }
    }

    @NotNull
    public List<ManagedProfile> getConfigurations() throws VpnException {
        List<ManagedProfile> managedProfiles;
        try {
            managedProfiles = getBoundService().getConfigurations();
            if (managedProfiles == null) {
                // A null list from the SDK becomes an empty list, so callers can iterate without a
                // null check.
                managedProfiles = Collections.emptyList();
            }
        } catch (MobilityServiceException e) {
            throw new VpnException(e.getMessage(), e);
        }
        return managedProfiles;
    }
}
