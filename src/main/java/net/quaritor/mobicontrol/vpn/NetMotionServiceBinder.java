/*
 * Binds the NetMotion mobility client service on demand so subclasses can call it. getBoundService
 * returns the service at once if it is already bound. Otherwise it checks that the client package
 * is installed, starts a bind with this object as the callback, and blocks on bindLock for up to
 * one second until onMobilityServiceBound notifies it. The bound callback also registers the
 * shared state listener with the service, so state updates arrive only after a bind has completed.
 */
package net.quaritor.mobicontrol.vpn;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.nmwco.mobility.client.sdk.service.MobilityClientService;
import com.nmwco.mobility.client.sdk.service.MobilityServiceException;
import com.nmwco.mobility.client.sdk.state.MobilityStateChangeListener;

import net.quaritor.mobicontrol.logging.Logger;

import org.jetbrains.annotations.NotNull;

/**
 * In order to communicate with any NetMotion VPN apis, we must first bind the VPN service.
 * This class will co-ordinate binding (or asking whether the service is already bound)
 */
abstract class NetMotionServiceBinder implements MobilityClientService.MobilityServiceListener {

    private final Context context;
    private final MobilityClientService service;
    private final MobilityStateChangeListener stateListener;
    /**
     * Monitor that the binding thread waits on and that onMobilityServiceBound notifies. It is
     * separate from the instance monitor, which getBoundService holds throughout the wait.
     */
    private final Object bindLock = new Object();
    private final Logger logger;

    public NetMotionServiceBinder(@NotNull Context context,
                                  @NotNull MobilityClientService service,
                                  @NotNull MobilityStateChangeListener stateListener,
                                  @NotNull Logger logger) {
        this.context = context;
        this.service = service;
        this.stateListener = stateListener;
        this.logger = logger;
    }

    /**
     * Synchronized on the instance, so two callers cannot start overlapping binds. A second caller
     * blocks until the first caller's bind attempt ends, then sees the service as already bound.
     */
    @NotNull
    protected synchronized MobilityClientService getBoundService() throws VpnException {
        if (service.isServiceBound()) {
            return service;
        }
        if (!isNetMotionInstalled()) {
            throw new VpnException("NetMotion App not installed on device.");
        }
        bindService();
        return service;
    }

    private void bindService() throws VpnException {
        // The bind is requested before the wait. If the callback fires before wait starts, its
        // notify is lost, and the wait simply runs for the full second before the check below.
        service.bindService(context, this);
        synchronized (bindLock) {
            try {
                // Waits for at most 1000 ms. The wait ends on notify, on timeout, or spuriously,
                // so the outcome is judged only by the bound check that follows.
                bindLock.wait(1000);
            } catch (InterruptedException e) {
                throw new VpnException("Failed to bind NetMotion VPN service.", e);
            }
        }
        // A timeout or spurious wakeup without a completed bind ends up here and is reported as a
        // bind failure.
        if (!service.isServiceBound()) {
            throw new VpnException("Failed to bind NetMotion VPN service.");
        }
    }

    @Override
    public void onMobilityServiceBound() {
        // Notifies first, so the waiting thread is released even if registering the listener below
        // throws.
        synchronized (bindLock) {
            bindLock.notifyAll();
        }
        try {
            // A failure here is only logged. The service stays bound, but no state updates will
            // reach the listener.
            service.setMobilityStateChangeListener(stateListener);
            logger.debug("[NetMotionVpnManager][onMobilityServiceBound] NetMotionVpn service is bound");
        } catch (MobilityServiceException e) {
            logger.error(e, "[NetMotionVpnManager][onMobilityServiceBound] failed to setMobilityStateChangeListener");
        }
    }

    @Override
    public void onMobilityServiceDisconnected() {
        logger.debug("[NetMotionVpnManager][onMobilityServiceUnbound] NetMotionVpn service is disconnected");
    }

    /**
     * Returns false when the package is unknown, when the package manager throws at runtime, or
     * when the reported name differs. Each of these cases is logged at debug level rather than
     * rethrown.
     */
    boolean isNetMotionInstalled() {
        boolean installed = false;
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(EapSettings.PACKAGE_NAME, 0);
            installed = EapSettings.PACKAGE_NAME.equals(packageInfo.packageName);
        } catch (PackageManager.NameNotFoundException e) {
            logger.debug("[NetMotionVpnManager][isNetMotionPackageInstalled] package is not installed", e);
        } catch (RuntimeException e) {
            logger.debug("[NetMotionVpnManager][isNetMotionPackageInstalled] package is not installed", e);
        }
        return installed;
    }
}
