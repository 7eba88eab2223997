package com.obdator.engine.common;

import android.content.Context;

import com.obdator.engine.common.CloudModels.FileScanInfo;
import com.obdator.engine.common.CloudModels.ScanResponse;
import com.obdator.engine.common.license.LicenseManager;
import com.obdator.engine.util.DeviceInfo;

import java.util.Map;

/**
 * Abstract class defines the communication interface between the cloud based logic and the core SDK client.
 */
public abstract class CloudEngine {

	/**
	 * Created lazily on first use and shared by every static helper until reset() is called.
	 */
	private static CloudEngine instance = null;

	/**
	 * Returns a singleton instance of the CloudEngine implementation instantiated
	 * at runtime. This method should not be used directly but rather use one of
	 * the helper methods defined under this class.
	 * @param ctx application context
	 * @return CloudEngine instance
	 */
	protected final synchronized static CloudEngine getInstance(Context ctx) {
		// Synchronized, so two threads arriving here together build and initialize one engine.
		if (CloudEngine.instance == null) {
			try {
				// The concrete engine is always LicenseManager. It is kept only once initialize has
				// returned, so a failed initialization is tried again on the next call.
				CloudEngine engine = new LicenseManager();
				engine.initialize(ctx, getDeviceId(ctx), EngineLicenseManager.getPartnerId());
				CloudEngine.instance = engine;
			} catch (Exception e) {
				String msg = "Could not bind cloud communication module. " + e.getLocalizedMessage();
				LogUtil.error(msg);
				// Any construction or initialization failure is logged and rethrown unchecked with
				// the same message, so callers do not need a throws clause.
				throw new RuntimeException(msg);
			}
		}
		return CloudEngine.instance;
	}
	
	protected static void reset() {
		// The next getInstance call builds and initializes a fresh LicenseManager.
		CloudEngine.instance = null;
	}

	/**
	 * Retrieves the device identifier
	 * @param ctx context of application
	 * @return device identifier
	 */
	protected final static String getDeviceId(Context ctx) {
		return DeviceInfo.getDeviceId(ctx);
	}

	/**
	 * Scans the indicated packages through the cloud engine.
	 * @param ctx context of application
	 * @param packageNames list of package names to scan
	 * @param bulkScan indicates whether this is a bulk scan or not
	 * @param source source of the scan request
	 * @return response containing information about the malware or applications
	 */
	public final static ScanResponse scanPackages(Context ctx, String packageNames[], boolean bulkScan, String source) {
		// Each public static helper resolves the singleton with ctx and forwards to the abstract
		// instance method. ctx matters only on the first call.
		return getInstance(ctx).scanPackages(packageNames, bulkScan, source);
	}

	protected abstract ScanResponse scanPackages(String packageNames[], boolean bulkScan, String source);

	/**
	 * Scans the indicated files through the cloud engine.
	 * @param ctx context of application
	 * @param scanInfos list of FileScanInfo objects to scan
	 * @param bulkScan indicates whether this is a bulk scan or not
	 * @return response containing information about the malware or applications
	 */
	public final static ScanResponse scanFiles(Context ctx, FileScanInfo scanInfos[], boolean bulkScan) {
		return getInstance(ctx).scanFiles(scanInfos, bulkScan);
	}

	protected abstract ScanResponse scanFiles(FileScanInfo scanInfos[], boolean bulkScan);

	/**
	 * Initializes the implementation with the device and partner identifiers.
	 * @param ctx context of application
	 * @param devId device identifier
	 * @param partId partner identifier
	 */
	protected abstract void initialize(Context ctx, String devId, String partId);
	protected abstract LicenseInfo getLicenseState();
	/**
	 * initialize in EngineManager tolerates a network error here only when the license was already
	 * valid.
	 */
	protected abstract void activateKeycode(String keycode, String deviceId, String partnerId, long startDatetime) throws LmExceptions.WRLicenseManagerInvalidKeycode, LmExceptions.WRLicenseManagerNetworkError, LmExceptions.WRLicenseManagerLicenseCheckAuthFailure, LmExceptions.WRLicenseManagerUnexpectedError;

	/**
	 * Queries the CloudEngine for whether it is enabled.
	 * @param ctx context of application
	 * @param info value passed on to the implementation
	 * @return boolean indicating if the cloud based logic is enabled
	 */
	public final static boolean isEnabled(Context ctx, String info) {
		return getInstance(ctx).isEnabled(info);
	}

	protected abstract boolean isEnabled(String info);

	/**
	 * The instance method shares its name with the static getCloudInfo(Context) below, and that
	 * static method delegates to it.
	 */
	protected abstract Map<String,String> getCloudInfo();

	/**
	 * Returns cloud communication metadata.
	 * @param ctx context of application
	 * @return Map of strings indicating various cloud metadata.
	 */
	public static Map<String,String> getCloudInfo(Context ctx) {
		return getInstance(ctx).getCloudInfo();
	}

}
