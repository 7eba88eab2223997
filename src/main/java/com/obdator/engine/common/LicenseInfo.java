/*
 * Abstract license state read by the engine. Subclasses report the license type, keycode, active,
 * valid and disabled flags, and whether a requested init option set is allowed.
 */
package com.obdator.engine.common;

import java.util.EnumSet;

public abstract class LicenseInfo {

	public enum LicenseType {
		Free,
		Trial,
		Paid,
		Complete,
		Disabled
	}

	protected abstract LicenseType getLicenseType();
	protected abstract boolean isActive();
	protected abstract boolean isValid();
	protected abstract boolean isDisabled();
	protected abstract String getKeycode();
	protected abstract boolean isOptionAllowed(EnumSet<InitOptionsEnum> initOptions);

}
