package com.obdator.engine.common;

import android.content.Context;

import com.obdator.engine.util.HexUtils;

import java.util.Collections;
import java.util.Date;
import java.util.EnumSet;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

/**
 * Class manages the license information and activates engine components.
 */
class EngineManager {

	/**
	 * Types of clients using the calls
	 */
	protected enum ClientType {
		Sdk,
		Consumer,
		Enterprise
	}

	private Context appContext;									// App context
	private ClientType clientType;							// Type of client using the engine
	/**
	 * Set by every constructor call, so the most recently constructed manager is the one
	 * initialize runs on from isEngineAllowed.
	 */
	private static EngineManager instance = null;					// Reference to the current instance of the static object

	// Cached package checks
	private static Boolean necPackageCache = null;
	private static Boolean webrootPackageCache = null;
	/**
	 * Shared by isEngineAllowed and checkWebrootPackage. Once either sets it true, both return
	 * true for the rest of the process.
	 */
	private static boolean licenseChecked = false;

	/**
	 * Class manages retrieval and updates of the license information
	 */
	protected EngineManager(Context context, ClientType clientType) {
		this.appContext = context.getApplicationContext();
		this.clientType = clientType;
		EngineManager.instance = this;

		// Saving the defaults may notify the callback if the stored options differ.
		if (clientType == ClientType.Consumer) {
			 // Consumer clients start with the default init options
            InitOptionsStore.saveInitOptions(this.appContext, InitOptionsEnum.OPTIONS_DEFAULT);
		}
	}

    private static CloudEngine getCloudEngine(Context context) {
    	return CloudEngine.getInstance(context);
    }

    /**
     * Obtain the current license state
     * @param context Application context
     * @return Current license information
     */
    private static LicenseInfo getLicenseInfo(Context context) {
    	return getCloudEngine(context).getLicenseState();
    }

    /**
     * Notify the listener and remove the saved init options
     */
    private static void clearLicense(Context context) {
        // The listener is notified before the option keys are removed, so it sees the old options.
        CallbackDispatcher.notifyLicenseCleared(context);
        InitOptionsStore.saveInitOptions(context, null);
    }

	/**
	 * Return the cached init time
	 * @param context Application context
	 * @return Last init time
	 */
	public static long getInitOptionsSetTime(Context context) {
		return InitOptionsStore.getInitTime(context);
	}

	/**
	 * Validate whether an init option has been set for the current device
	 * @param context Current context
	 * @param initOption Init option to be validated
	 * @return True if the option is set, false if not or it is invalid
	 */
	public static boolean isInitOptionSet(Context context, InitOptionsEnum initOption) {
		return InitOptionsStore.isOptionSet(context, initOption);
	}

    /**
     * Cache the currently requested init options
     */
    private static class InitOptionsStore {

        private static long initTime = 0L;

        /**
         * Save the init options to the prefs store
         * @param options Options to save, null removes all of them
         */
        private static void saveInitOptions(Context context, EnumSet<InitOptionsEnum> options) {
            if (options == null) {
                // Removing all keys neither notifies the listener nor updates the saved init time.
                for (InitOptionsEnum opt : InitOptionsEnum.values()) {
                	String prefKey = prefKey(opt);
                	if (prefKey != null)
                		PreferenceStore.remove(context, prefKey);
                }
            } else {
                // Scan values and intended init values to see if change happened
                boolean changeOptions = false;
                for (InitOptionsEnum opt : InitOptionsEnum.values()) {
                    String prefKey = prefKey(opt);
                    if (prefKey != null) {
		                // Read with the two-argument getter, so a PREFCC_ key that was never
		                // stored reads false.
		                boolean current = PreferenceStore.getBoolean(context, prefKey);
		                if (options.contains(opt)) {
		                    if (!current) {
		                        PreferenceStore.setBoolean(context, prefKey, true);
		                        changeOptions = true;
		                    }
		                } else {
		                    // A change also counts when a previously set option is dropped.
		                    // Example: stored {A}, requested {} clears A and notifies. Stored {A},
		                    // requested {A, B} sets B and notifies.
		                    changeOptions = changeOptions || current;
		                    PreferenceStore.remove(context, prefKey);
		                }
                    }
                }

                // The time is refreshed on every non-null save, even when nothing changed.
                InitOptionsStore.initTime = new Date().getTime();
                PreferenceStore.setLong(context, "PREF_INIT_OPTION_INIT", initTime);

                // If a change occured, tell everyone
                if (changeOptions) {
                    CallbackDispatcher.notifyListener(context);
                }
            }
        }

        /**
         * Convert an options value into a prefkey value
         * @param io Options value
         * @return Equivalent preference key
         */
        private static String prefKey(InitOptionsEnum io) {
        	if (io == null)
        		return null;
            // Keys take the form "PREFCC_" plus the enum constant name, so renaming a constant
            // orphans its stored value.
            return "PREFCC_" + io.name();
        }

        protected static long getInitTime(Context context) {
        	// 0 means "not loaded yet". The stored value also defaults to 0, so a device with no
        	// saved time re-reads preferences on every call.
        	if (InitOptionsStore.initTime == 0)
        		InitOptionsStore.initTime = PreferenceStore.getLong(context, "PREF_INIT_OPTION_INIT");

        	return InitOptionsStore.initTime;
        }

    	protected static boolean isOptionSet(Context context, InitOptionsEnum io) {
    	    String prefKey = prefKey(io);
    		if (prefKey == null)
    			return false;

    		boolean optSet = PreferenceStore.getBoolean(context, prefKey);
    		return optSet;
    	}
    }

    /**
	 * Check that the license validation has happened since the relevant init options were set
	 * @param context Application context
	 */
	public static void checkLicenseValid(Context context) {
		// The license counts as valid when running under a NEC or Webroot package
		if (isEngineAllowed(context) || checkWebrootPackage(context) || getLicenseInfo(context).isValid())
			return;

		RuntimeException refExcept = null;
		String message = null;
		// The license state is fetched a second time here instead of reusing the earlier result.
		if (getLicenseInfo(context).isDisabled()) {
			message = "Engine license is disabled";
			refExcept = new LmExceptions.WRLicenseManagerKeycodeDisabled(message);
		} else {
			message = "Engine license is not valid. Make sure you called EngineLicenseManager::initLicense() before making any other SDK calls";
			refExcept = new LmExceptions.WRLicenseManagerEngineNotActivated(message);
		}

		// Report failures clearly
		LogUtil.error(message);
		// Saved options are cleared and the listener notified before the exception propagates.
		EngineManager.clearLicense(context);
		throw refExcept;
	}

	private static boolean isNecPackage(Context context) {
		if (necPackageCache == null) {
			try {
				String packageName = context.getPackageName().toLowerCase();
				// Exact match against two package names; the result is cached for the process, and
				// any failure caches false.
				necPackageCache = packageName.equals("com.nec.android.necmobilesecurity.en") || packageName.equals("com.nec.android.dmlite");
			} catch (Exception ex) {
				necPackageCache = false;
			}
		}
		return necPackageCache;
	}

	private static boolean isCloudScanEnabled(Context context) {
		return PreferenceStore.getBoolean(context, "PREF_USE_CLOUD_BASED_SCANNING");
	}

	private static boolean isEngineAllowed(Context context) {
		if (licenseChecked) {
			return licenseChecked;
		}
		if (isNecPackage(context)) {
			if (EngineManager.instance == null) {
				// Creating a manager sets the static instance used by the callable below. It is
				// created as Sdk, so initialize will also require an active license.
				new EngineManager(context, ClientType.Sdk);
			}
			// With cloud scanning off (default on), access is granted without activation and
			// without caching licenseChecked.
			if (!isCloudScanEnabled(context)) {
				return true;
			}
			try {
				// Activate the built-in keycode, waiting at most two seconds
				ExecutorService executor = Executors.newSingleThreadExecutor();
				// invokeAll waits up to 2000 ms. On timeout the future is cancelled and get()
				// throws, which is swallowed, so the result is false.
				List<Future<Boolean>> futures = executor.invokeAll(Collections.singletonList(new Callable<Boolean>() {
					@Override
					public Boolean call() throws Exception {
						return checkKeycode();
					}
					public Boolean checkKeycode() {
						try {
							// The hex constant is converted to bytes and used as the keycode, with
							// null options meaning defaults.
							byte[] keycodeBytes = HexUtils.hexToBytes("414443442d4e4543452d373736322d433339442d41384345");
							if (keycodeBytes != null) {
								EngineManager.instance.initialize(new String(keycodeBytes), null);
								return true;
							}
						} catch(Exception ex) {
						}
						return false;
					}
				}), 2000, TimeUnit.MILLISECONDS);
				// Interrupts a task that is still running, so no worker thread outlives this call.
				executor.shutdownNow();
				if (futures.size() > 0) {
					licenseChecked = futures.get(0).get();
					return licenseChecked;
				}
			}catch(Exception e){
			}
		}
		return false;
	}

	private static boolean checkWebrootPackage(Context context) {
		if (licenseChecked) {
			return licenseChecked;
		}
		// Caches the package check into licenseChecked, so a true result also short-circuits
		// isEngineAllowed.
		licenseChecked = isWebrootPackage(context);
		return licenseChecked;
	}

	private static boolean isWebrootPackage(Context context) {
		if (webrootPackageCache == null){
			try{
				String packageName = context.getPackageName().toLowerCase();
				// Prefix match on two package prefixes. Packages under the engine's own
				// com.obdator.engine. prefix are excluded, so apps inside the SDK namespace do not
				// qualify.
				webrootPackageCache = ((packageName.startsWith("com.obdator.") || packageName.startsWith("com.nec.android.necmobilesecurity.co"))
						&& !packageName.startsWith("com.obdator.engine."));
			} catch (Exception ex) {
				webrootPackageCache = false;
			}
		}
		return webrootPackageCache;
	}

	/**
	 * Initialize SDK with a license
	 * @param keycode Webroot keycode for the engine
	 * @param options Desired initialize options
	 * @throws LmExceptions.WRLicenseManagerException All errors are generated as exceptions
	 */
	protected final void initialize(String keycode, EnumSet<InitOptionsEnum> options) throws LmExceptions.WRLicenseManagerException {
		Context context = this.appContext;

		try {
			// Validate the current parameter values for initialization
			if (context == null) {
				throw new LmExceptions.WRLicenseManagerInvalidParameters("Invalid context");
			}
			// Keycodes shorter than 10 characters are rejected before any cloud call.
			if (keycode == null || keycode.length() < 10) {
				throw new LmExceptions.WRLicenseManagerInvalidParameters("Invalid keycode");
			}

			// Use the default options when none are given
			if (options == null) {
				options = InitOptionsEnum.OPTIONS_DEFAULT;
			}

			// The license is fetched before activation, and the validity checks below use this
			// same object.
			LicenseInfo license = getLicenseInfo(context);
			try {
				getCloudEngine(context).activateKeycode(keycode, null, null, 86400000);
			} catch (LmExceptions.WRLicenseManagerNetworkError e) {
				// A network failure is ignored only when the license was already valid, so offline
				// re-initialization still works.
				if (!license.isValid()) {
					throw e;
				}
			}

			if (!license.isValid()) {
				if (license.isDisabled()) {
					throw new LmExceptions.WRLicenseManagerDisabledKeycode("Disabled keycode");
				} else {
					throw new LmExceptions.WRLicenseManagerInvalidKeycode("Invalid keycode");
				}
			}
			// Checked only after validity, so a disabled or invalid key reports that error rather
			// than an options error.
			if (!license.isOptionAllowed(options)) {
				throw new LmExceptions.WRLicenseManagerInvalidParameters("This license key does not allow requested options");
			}

			if (clientType == ClientType.Sdk) {
				// SDK clients additionally need an active license. Consumer and Enterprise skip
				// this check.
				if (!getLicenseInfo(context).isActive()) {
					LogUtil.error("Engine license not a valid SDK license");
					EngineManager.clearLicense(context);
					throw new LmExceptions.WRLicenseManagerInvalidParameters("Provided license key not valid for SDK usage");
				}
			}

			// Save init options to preferences
			InitOptionsStore.saveInitOptions(context, options);
		} catch (LmExceptions.WRLicenseManagerException ex) {
			// Every license failure clears saved options and notifies the listener before
			// rethrowing. Other exception types pass through without clearing.
			EngineManager.clearLicense(context);
			throw ex;
		}
	}
}
