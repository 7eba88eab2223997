/*
 * Implemented through either the package manager or Knox's application policy. A refusal shows up
 * as ApplicationControlManagerException, not as a return value.
 */
package net.quaritor.mobicontrol.appcontrol;

/**
 * Disables and re-enables the launch of an application ("package", "package.FORCEBLOCK") or of one
 * activity ("package/class").
 */
public interface ApplicationControlManager {
    void disableApplicationLaunch(String name) throws ApplicationControlManagerException;

    void enableApplicationLaunch(String name) throws ApplicationControlManagerException;
}
