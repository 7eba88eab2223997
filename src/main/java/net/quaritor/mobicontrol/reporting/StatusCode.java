/*
 * StatusReporter defaults to UNDEFINED; only FAILURE is sent at ERROR level.
 */
package net.quaritor.mobicontrol.reporting;

public enum StatusCode {
    UNDEFINED,
    SUCCESS,
    FAILURE
}
