/*
 * Feature kinds; FeatureReporter prints the constant name at the start of each message.
 */
package net.quaritor.mobicontrol.reporting;

public enum FeatureType {
    Certificate
}
