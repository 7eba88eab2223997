/*
 * The policy kinds that a BasePolicy subclass reports as featureType in its failure logs.
 */
package net.quaritor.mobicontrol.policy;

public enum PolicyType {
    ChromeProxy,
    WebFilter
}
