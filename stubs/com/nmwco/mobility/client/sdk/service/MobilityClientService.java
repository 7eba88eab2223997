// Stand-in for the NetMotion mobility client SDK's service client: it binds only when the NetMotion
// app is installed, keeps the configurations it is given, connects the one saved last, and tells its
// state listener when a configuration is stopped.
package com.nmwco.mobility.client.sdk.service;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.nmwco.mobility.client.sdk.profile.ManagedProfile;
import com.nmwco.mobility.client.sdk.state.MobilityState;
import com.nmwco.mobility.client.sdk.state.MobilityStateChangeListener;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class MobilityClientService {
    private static final String CLIENT_PACKAGE = "com.nmwco.mobility.client";

    private final List<ManagedProfile> configurations = new ArrayList<>();
    private volatile boolean bound;
    private MobilityStateChangeListener stateListener;
    private ManagedProfile connected;

    public interface MobilityServiceListener {
        void onMobilityServiceBound();

        void onMobilityServiceDisconnected();
    }

    public boolean isServiceBound() {
        return bound;
    }

    /** The bind answers on another thread, as a service connection does. */
    public void bindService(Context context, final MobilityServiceListener listener) {
        try {
            context.getPackageManager().getPackageInfo(CLIENT_PACKAGE, 0);
        } catch (PackageManager.NameNotFoundException e) {
            return;
        }
        bound = true;
        new Thread(listener::onMobilityServiceBound, "mobility-bind").start();
    }

    public synchronized void setMobilityStateChangeListener(MobilityStateChangeListener listener) throws MobilityServiceException {
        checkBound();
        stateListener = listener;
    }

    public synchronized UUID saveConfiguration(ManagedProfile profile) throws MobilityServiceException {
        checkBound();
        configurations.add(profile);
        connected = profile;
        return profile.getProfileUuid();
    }

    public synchronized Bundle getState() throws MobilityServiceException {
        checkBound();
        return state(connected);
    }

    public synchronized void stopConfiguration(ManagedProfile profile) throws MobilityServiceException {
        checkBound();
        if (connected == profile) {
            connected = null;
            if (stateListener != null) {
                final Bundle update = state(null);
                update.putString("Name", profile.getProfileName());
                update.putSerializable("Uuid", profile.getProfileUuid());
                stateListener.onStateUpdate(update);
            }
        }
    }

    public synchronized boolean removeConfiguration(ManagedProfile profile) throws MobilityServiceException {
        checkBound();
        return configurations.remove(profile);
    }

    public synchronized List<ManagedProfile> getConfigurations() throws MobilityServiceException {
        checkBound();
        return new ArrayList<>(configurations);
    }

    private static Bundle state(ManagedProfile active) {
        final Bundle bundle = new Bundle();
        bundle.putSerializable("State", active == null ? MobilityState.ConnectionState.DISCONNECTED : MobilityState.ConnectionState.CONNECTED);
        if (active != null) {
            bundle.putSerializable("Uuid", active.getProfileUuid());
            bundle.putString("Name", active.getProfileName());
        }
        return bundle;
    }

    private void checkBound() throws MobilityServiceException {
        if (!bound) {
            throw new MobilityServiceException("service not bound");
        }
    }
}
