/*
 * Drives a vendor settings service over Android binder IPC and exposes its device settings
 * operations as plain method calls. Each public method wraps its remote call in a ServiceAction,
 * wraps that in a LoggingServiceTask, and passes it to the inherited execute, so when and how the
 * action runs is decided by RemoteServiceConnector. The service is found through getServiceIntent,
 * and its binder is turned into an ISettingsService by asInterface. No method returns the remote
 * result to its caller; at most it is written to the debug log.
 */
package net.quaritor.mobicontrol.settings;

import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.os.RemoteException;

import com.google.inject.Inject;
import com.motorolasolutions.emdk.proxyframework.ISettingsService;

import net.quaritor.mobicontrol.logging.Logger;
import net.quaritor.mobicontrol.remoteservice.LoggingServiceTask;
import net.quaritor.mobicontrol.remoteservice.RemoteServiceConnector;
import net.quaritor.mobicontrol.remoteservice.ServiceAction;
import net.quaritor.mobicontrol.remoteservice.ServiceTask;

import org.jetbrains.annotations.NotNull;

/**
 * Settings service.
 */
public class MotorolaSettingsService extends RemoteServiceConnector {

    /**
     * Delegates to toSettingsService, which is protected and can be overridden to supply a
     * different interface.
     */
    @Override
    protected Object asInterface(IBinder service) {
        return toSettingsService(service);
    }

    /**
     * Create new instance of settings service.
     *
     * @param context the context
     * @param logger  logger
     */
    @SuppressWarnings("WeakerAccess")
    @Inject
    public MotorolaSettingsService(Context context, Logger logger) {
        super(context, logger);
    }

    /**
     * Reads the current locale first and calls setCurrentLocale only when it differs, ignoring
     * case, so requesting "en_US" while "EN_us" is current makes no remote change.
     */
    public void setLocale(@NotNull final String locale) {
        execute(runOnService(new ServiceAction<ISettingsService>() {
            @Override
            public void run(ISettingsService settingsService) throws RemoteException {
                final String currentLocale = settingsService.getCurrentLocale();
                getLogger().debug("[MotorolaSettingsService][setLocale] current locale is [%s]", currentLocale);
                if (!locale.equalsIgnoreCase(currentLocale)) {
                    final boolean result = settingsService.setCurrentLocale(locale);
                    getLogger().debug("[MotorolaSettingsService][setLocale] Setting locale to %s, result=%s", locale, result);
                }
            }
        }));
    }

    public void mountSdCard() {
        execute(runOnService(new ServiceAction<ISettingsService>() {
            @Override
            public void run(ISettingsService settingsService) throws RemoteException {
                final boolean result = settingsService.mountSDCard();
                getLogger().debug("[MotorolaSettingsService][mountSdCard] Mounting SD card, result = %s", result);
            }
        }));

    }

    public void unmountSdCard() {
        execute(runOnService(new ServiceAction<ISettingsService>() {
            @Override
            public void run(ISettingsService settingsService) throws RemoteException {
                final boolean result = settingsService.unMountSDCard();
                getLogger().debug("[MotorolaSettingsService][unmountSdCard] Unmounting SD card, result = %s", result);
            }
        }));

    }

    public void formatSdCard() {
        execute(runOnService(new ServiceAction<ISettingsService>() {
            @Override
            public void run(ISettingsService settingsService) throws RemoteException {
                final boolean result = settingsService.eraseSDCard();
                getLogger().debug("[MotorolaSettingsService][formatSdCard] Formatting SD card, result=%s", result);
            }
        }));
    }

    /**
     * Milliseconds are passed to the remote setTime unchanged, with no conversion or check here.
     */
    public void setTime(final long timeMillis) {
        execute(runOnService(new ServiceAction<ISettingsService>() {
            @Override
            public void run(ISettingsService settingsService) throws RemoteException {
                settingsService.setTime(timeMillis);
            }
        }));

    }

    /**
     * The time zone string is forwarded as given, with no check here.
     */
    public void setTimeZone(final String timezone) {
        execute(runOnService(new ServiceAction<ISettingsService>() {
            @Override
            public void run(ISettingsService settingsService) throws RemoteException {
                settingsService.setTimeZone(timezone);
            }
        }));
    }

    /**
     * The shortcut character and the Intent reference are captured when the action is built and
     * passed unchanged to the service.
     */
    public void updateShortcut(final char shortcut, final Intent intent) {
        execute(runOnService(new ServiceAction<ISettingsService>() {
            @Override
            public void run(ISettingsService settingsService) throws RemoteException {
                settingsService.updateShortcut(shortcut, intent);
            }
        }));
    }

    public void clearShortcut(final char shortcut) {
        execute(runOnService(new ServiceAction<ISettingsService>() {
            @Override
            public void run(ISettingsService settingsService) throws RemoteException {
                settingsService.clearShortcut(shortcut);
            }
        }));

    }

    public void setBackgroundDataSetting(final boolean enabled) {
        execute(runOnService(new ServiceAction<ISettingsService>() {
            @Override
            public void run(ISettingsService settingsService) throws RemoteException {
                settingsService.setBackgroundDataSetting(enabled);
            }
        }));
    }

    /**
     * Brightness is sent without any range check; the accepted range is up to the remote service.
     */
    public void setBacklightBrightness(final int brightness) {
        execute(runOnService(new ServiceAction<ISettingsService>() {
            @Override
            public void run(ISettingsService settingsService) throws RemoteException {
                settingsService.setBacklightBrightness(brightness);
            }
        }));
    }

    /**
     * The intent's action is the fully qualified interface name, which identifies the service to
     * bind to.
     */
    @Override
    protected Intent getServiceIntent() {
        return new Intent(ISettingsService.class.getName());
    }

    protected ISettingsService toSettingsService(IBinder service) {
        return ISettingsService.Stub.asInterface(service);
    }

    /**
     * Every public operation goes through here, so all tasks share this connector's logger.
     */
    private ServiceTask<ISettingsService> runOnService(ServiceAction<ISettingsService> runner) {
        return new LoggingServiceTask<ISettingsService>(runner, getLogger());
    }

    /**
     * Enables or disables the named location provider through the service, with no check of the
     * provider name here.
     */
    public void setLocationProviderEnabled(final String provider, final boolean enabled) {
        execute(runOnService(new ServiceAction<ISettingsService>() {
            @Override
            public void run(ISettingsService service) throws RemoteException {
                service.setLocationProviderEnabled(provider, enabled);
            }
        }));
    }
}
