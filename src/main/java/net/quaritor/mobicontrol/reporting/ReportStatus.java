/*
 * FeatureReporter sends SUCCESS at INFO level and FAILURE at ERROR level.
 */
package net.quaritor.mobicontrol.reporting;

public enum ReportStatus {
    SUCCESS,
    FAILURE
}
