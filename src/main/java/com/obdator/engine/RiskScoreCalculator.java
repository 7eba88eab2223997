/*
 * Derives risk factors from the malware found in apps and files, the hours since the last scan,
 * the OS API level and five device settings. Each result goes into a RiskScore.RiskFactorTypeEnum
 * entry through setValue, which takes a number and a description, and the scan and OS factors also
 * get a band through setBand. computeRiskFactors is the only non-private method and runs every
 * step in turn, setting all factors again on each call. For most factors the description is empty
 * when the value is zero.
 */
package com.obdator.engine;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import com.obdator.engine.common.PreferenceStore;

import java.util.Date;

class RiskScoreCalculator {
	/**
	 * Compute all risk factors for the device.
	 * @param context
	 */
	public void computeRiskFactors(Context context) {
		countMalware(context);
		addScanRecencyFactor(context);
		addOsVersionFactor();

		// Add factors for various device configurations...
		double factor;
		// Each configuration factor is 0 or 1, and its description is filled only when the factor
		// is 1.
		factor = (DeviceUtils.isRooted()) ? 1 : 0;
		RiskScore.RiskFactorTypeEnum.DeviceRooted.setValue(factor, (factor > 0) ? "rooted=1" : "");

		factor = (DeviceUtils.isDebuggable(context)) ? 1 : 0;
		RiskScore.RiskFactorTypeEnum.HostDebuggable.setValue(factor, (factor > 0) ? "debuggable=1" : "");

		factor = (DeviceUtils.isEmulator()) ? 1 : 0;
		RiskScore.RiskFactorTypeEnum.HostInEmulator.setValue(factor, (factor > 0) ? "emulator=1" : "");

		// Unknown sources and USB debugging count as a risk when their setting is not in the safe
		// state, hence the negation.
		factor = (!ActiveProtection.isUnknownSourcesSettingInSafeState(context)) ? 1 : 0;
		RiskScore.RiskFactorTypeEnum.UnknownSources.setValue(factor, (factor > 0) ? "unksrc=1" : "");
		
		factor = (!ActiveProtection.isUsbDebuggingSettingInSafeState(context)) ? 1 : 0;
		RiskScore.RiskFactorTypeEnum.UsbDebugging.setValue(factor, (factor > 0) ? "usbdbg=1" : ""); 
	}

	/**
	 * Add the definition or malware descriptor to the custom type string. 
	 * @param customTypeString
	 * @param defMetadata
	 * @return the extended custom type string
	 */
	private String appendCustomType(String customTypeString, DefinitionMetadata defMetadata) {
		String customType = defMetadata.getCustomType();
		// The ";" separator is added only when both the existing string and the new type are
		// non-empty. For example, "" then "A" gives "A", "A" then "B" gives "A;B", and "A" then ""
		// stays "A".
		customTypeString += (!TextUtils.isEmpty(customType) && !TextUtils.isEmpty(customTypeString) ? ";" : "") + customType;
		return customTypeString;
	}

	private void countMalware(Context context) {
		// Slot per category, as used below: 0 keylogger, 1 trojan, 2 adware, 3 sysmon, 4 PUA and
		// PUAAdSDK, 5 worm, 6 rootkit, 7 spyware, 8 unclassified.
		int factors[] = new int[9];
		String customTypes[] = new String[9];  // Custom types found per malware category

		// Initialize counters and custom type strings
		for (int i = 0; i < factors.length;  i++) {
			factors[i] = 0;
			customTypes[i] = "";
		}
		DefinitionMetadata defMetadata = null;
		
		//List from active protection
		for (int i = 0; i < MalwareFoundAppList.size(context); i++) {
			defMetadata = MalwareFoundAppList.get(context, i).getDefMetadata(context);
			// PUAAdSDK shares slot 4 with PUA. Categories not listed here fall to default and are
			// not counted.
			switch (defMetadata.getCategory()) {
				case Rootkit:
					factors[6]++;
					customTypes[6] = appendCustomType(customTypes[6], defMetadata);
					break;
				case Spyware:
					factors[7]++;
					customTypes[7] = appendCustomType(customTypes[7], defMetadata);
					break;
				case Adware:
					factors[2]++;
					customTypes[2] = appendCustomType(customTypes[2], defMetadata);
					break;
				case PUA:
					factors[4]++;
					customTypes[4] = appendCustomType(customTypes[4], defMetadata);
					break;
				case Worm:
					factors[5]++;
					customTypes[5] = appendCustomType(customTypes[5], defMetadata);
					break;
				case Trojan:
					factors[1]++;
					customTypes[1] = appendCustomType(customTypes[1], defMetadata);
					break;
				case Unclassified:
					factors[8]++;
					customTypes[8] = appendCustomType(customTypes[8], defMetadata);
					break;
				case SystemMonitor:
					factors[3]++;
					customTypes[3] = appendCustomType(customTypes[3], defMetadata);
					break;
				case PUAAdSDK:
					factors[4]++;
					customTypes[4] = appendCustomType(customTypes[4], defMetadata);
					break;
				default:
					break;
			}
		}
		
		//List from file system 
		for (int i = 0; i < MalwareFoundFileList.size(context); i++) {			
			defMetadata = MalwareFoundFileList.get(context, i).getDefMetadata(context);
			switch (defMetadata.getCategory()) {
				case Rootkit:
					factors[6]++;
					customTypes[6] = appendCustomType(customTypes[6], defMetadata);
					break;
				case Spyware:
					factors[7]++;
					customTypes[7] = appendCustomType(customTypes[7], defMetadata);
					break;
				case Adware:
					factors[2]++;
					customTypes[2] = appendCustomType(customTypes[2], defMetadata);
					break;
				case PUA:
					factors[4]++;
					customTypes[4] = appendCustomType(customTypes[4], defMetadata);
					break;
				case Worm:
					factors[5]++;
					customTypes[5] = appendCustomType(customTypes[5], defMetadata);
					break;
				case Trojan:
					factors[1]++;
					customTypes[1] = appendCustomType(customTypes[1], defMetadata);
					break;
				case Unclassified:
					factors[8]++;
					customTypes[8] = appendCustomType(customTypes[8], defMetadata);
					break;
				case SystemMonitor:
					factors[3]++;
					customTypes[3] = appendCustomType(customTypes[3], defMetadata);
					break;
				case PUAAdSDK:
					factors[4]++;
					customTypes[4] = appendCustomType(customTypes[4], defMetadata);
					break;
				default:
					break;
			}
		}
		
		// Each category entry gets its slot's count and description. The argument order follows
		// the enum names, not the slot numbers.
		RiskScore.RiskFactorTypeEnum.MalwareKeyLogger.setValue(factors[0], formatMalwareFactor("keylogger", factors[0], customTypes[0]));
		RiskScore.RiskFactorTypeEnum.MalwareAdware.setValue(factors[2], formatMalwareFactor("adware", factors[2], customTypes[2]));
		RiskScore.RiskFactorTypeEnum.MalwarePUA.setValue(factors[4], formatMalwareFactor("pua", factors[4], customTypes[4]));
		RiskScore.RiskFactorTypeEnum.MalwareRootkit.setValue(factors[6], formatMalwareFactor("rootkit", factors[6], customTypes[6]));
		RiskScore.RiskFactorTypeEnum.MalwareSpyware.setValue(factors[7], formatMalwareFactor("spyware", factors[7], customTypes[7]));
		RiskScore.RiskFactorTypeEnum.MalwareSystemMonitor.setValue(factors[3], formatMalwareFactor("sysmon", factors[3], customTypes[3]));
		RiskScore.RiskFactorTypeEnum.MalwareTrojan.setValue(factors[1], formatMalwareFactor("trojan", factors[1], customTypes[1]));
		RiskScore.RiskFactorTypeEnum.MalwareUnclassified.setValue(factors[8], formatMalwareFactor("unclassified", factors[8], customTypes[8]));
		RiskScore.RiskFactorTypeEnum.MalwareWorm.setValue(factors[5], formatMalwareFactor("worm", factors[5], customTypes[5]));
	}

	/**
	 * Format malware description
	 * 
	 * @param malwareType
	 * @param count
	 * @param typeCodes
	 * @return the description
	 */
	private String formatMalwareFactor(String malwareType, int count, String typeCodes) {
		// For example, count 2 with "A;B" gives "adware=2 [A;B]". Count 0 with "" gives "", and
		// count 0 with codes gives only "[codes]".
		typeCodes =  (!TextUtils.isEmpty(typeCodes) ? "[" + typeCodes + "]" : typeCodes);
		return (count > 0 ? malwareType + "=" + count + " " : "") + typeCodes;
	}

	/**
	 * Add risk factor for time since last scan
	 * 
	 * @param context
	 */
	private void addScanRecencyFactor(Context context) {
		long scanDateInMillis = PreferenceStore.getLong(context, "last_scan");
				
		// Factor is based on the hours since the last scan.
		long hrsSinceScan = (new Date().getTime() - scanDateInMillis)/1000/60/60;
		// Integer division truncates the hours, so 7h59m counts as 7. Green gives hrs/4, for
		// example 6 hours gives 1.5. Zero hours gives 0 and an empty description.
		if (hrsSinceScan < 8) {
			double factor = hrsSinceScan / 8.0 / .5;
			RiskScore.RiskFactorTypeEnum.ScanUpToDate.setValue(factor, (factor > 0) ? "hrsSinceScan=" + hrsSinceScan + ";green;data=" + factor : "");
			RiskScore.RiskFactorTypeEnum.ScanUpToDate.setBand(RiskScore.BandTypeEnum.GREEN);
		} else if (hrsSinceScan < 24*7) {
			// Yellow covers 8 to 167 hours and gives hrs/84, so 8 gives about 0.095 and 167 about
			// 1.99.
			double factor = (hrsSinceScan / 24.0 / 7.0) / .5;
			RiskScore.RiskFactorTypeEnum.ScanUpToDate.setValue(factor, "hrsSinceScan=" + hrsSinceScan + ";yellow;data=" + factor);
			RiskScore.RiskFactorTypeEnum.ScanUpToDate.setBand(RiskScore.BandTypeEnum.YELLOW);
		} else {
			// 168 hours (a week) or more is capped at 1 in the red band.
			double factor = 1;
			RiskScore.RiskFactorTypeEnum.ScanUpToDate.setValue(factor, "hrsSinceScan=" + hrsSinceScan + ";red;data=" + factor);
			RiskScore.RiskFactorTypeEnum.ScanUpToDate.setBand(RiskScore.BandTypeEnum.RED);
		}
	}
	
	/**
	 * Add risk factor based on OS version
	 */
	private void addOsVersionFactor() {
		// M is API 23 and ICE_CREAM_SANDWICH is API 14. targetApiMax is the larger of 23 and the
		// device level, so any level of 23 or more scores 0.
		int apiLevel = Build.VERSION.SDK_INT;
		int maximumApiLevelConsidered = Build.VERSION_CODES.M;
		int minimumApiLevelConsidered = Build.VERSION_CODES.ICE_CREAM_SANDWICH;
		int targetApiMax = (apiLevel > maximumApiLevelConsidered) ? apiLevel : maximumApiLevelConsidered;
		if (apiLevel < minimumApiLevelConsidered) { 
			// Below 14 the score is (14 - api) / 3, for example API 10 gives about 1.33, in the
			// yellow band.
			double score = 1.0 * (minimumApiLevelConsidered - apiLevel) / 6 / 0.5;
			RiskScore.RiskFactorTypeEnum.OsVersionUpToDate.setBand(RiskScore.BandTypeEnum.YELLOW);
			RiskScore.RiskFactorTypeEnum.OsVersionUpToDate.setValue(score, "apiLevel=" + apiLevel + ";yellow;data=" + score);
		} else {
			// From 14 upward the score falls linearly to 0. On API 14 it is (23 - 14) / 9 / 0.5 =
			// 2, and on API 21 it is about 0.44.
			double score = 1.0 * (targetApiMax - apiLevel) / (targetApiMax - minimumApiLevelConsidered) / 0.5;
			RiskScore.RiskFactorTypeEnum.OsVersionUpToDate.setBand(RiskScore.BandTypeEnum.GREEN);
			RiskScore.RiskFactorTypeEnum.OsVersionUpToDate.setValue(score, (score>0) ? "apiLevel=" + apiLevel + ";green;data=" + score : "");
		}
	}
}
