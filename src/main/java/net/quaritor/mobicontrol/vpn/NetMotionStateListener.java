/*
 * Receives NetMotion connection-state callbacks and lets one thread block until a disconnect is
 * reported. A caller calls reset, triggers the stop, then calls awaitDisconnect. That call returns
 * true once a DISCONNECTED update has counted down the current latch, or false after two seconds.
 */
package net.quaritor.mobicontrol.vpn;

import android.os.Bundle;

import com.google.inject.Inject;
import com.nmwco.mobility.client.sdk.state.MobilityState;
import com.nmwco.mobility.client.sdk.state.MobilityStateChangeListener;

import net.quaritor.mobicontrol.logging.Logger;

import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * MobilityStateChangeListener
 * that will countdown a latch on disconnection.
 */
class NetMotionStateListener implements MobilityStateChangeListener {

    /**
     * Upper bound that awaitDisconnect waits before giving up and returning false.
     */
    public static final int DISCONNECT_TIMEOUT_SECONDS = 2;

    /**
     * A latch can only count down once, so reset replaces it before each new wait. Volatile, as the
     * SDK counts it down on its callback thread.
     */
    private volatile CountDownLatch disconnectLatch;

    private final Logger logger;

    @Inject
    public NetMotionStateListener(Logger logger) {
        this.logger = logger;
        this.disconnectLatch = new CountDownLatch(1);
    }

    @Override
    public void onStateUpdate(Bundle bundle) {
        // Reads the "State", "Name" and "Uuid" extras. The name and UUID are only logged.
        MobilityState.ConnectionState state = (MobilityState.ConnectionState)bundle.getSerializable("State");
        final String profileName = bundle.getString("Name");
        UUID mobilityProfileId = (UUID)bundle.getSerializable("Uuid");
        logger.debug("[NetMotionVpnManager][onStateUpdate] connectionState: %s| profileName: %s | UUID: %s", state, profileName, mobilityProfileId);
        // Only DISCONNECTED counts down. Updates for any profile count, and a countdown on a latch
        // already at zero has no effect.
        if (state == MobilityState.ConnectionState.DISCONNECTED) {
            disconnectLatch.countDown();
        }
    }

    /**
     * If reset is skipped, a latch left at zero by an earlier disconnect makes the next
     * awaitDisconnect return true at once.
     */
    public void reset() {
        disconnectLatch = new CountDownLatch(1);
    }

    /**
     * Returns true only if the latch reached zero within the timeout. It returns false on timeout
     * or interruption, and both cases are logged rather than thrown.
     */
    public boolean awaitDisconnect() {
        boolean result = false;
        try {
            result = disconnectLatch.await(DISCONNECT_TIMEOUT_SECONDS, TimeUnit.SECONDS);
            if (!result) {
                logger.warn("[NetMotionStateDisconnectListener][waitForResult] timeout reached (there was no callback)");
            }
        } catch (InterruptedException e) {
            logger.error(e, "Error while waiting for NetMotion VPN Disconnect event");
        }
        return result;
    }

}
