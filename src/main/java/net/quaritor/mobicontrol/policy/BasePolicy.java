/*
 * Base class for configurable policies. onApply and onRollback carry EventTriggers filters for the
 * feature apply and rollback actions and delegate to the subclass's apply or rollback, turning a
 * ConfigurationException into a log entry.
 */
package net.quaritor.mobicontrol.policy;

import net.quaritor.mobicontrol.configuration.ConfigurationException;
import net.quaritor.mobicontrol.messagebus.EventFilter;
import net.quaritor.mobicontrol.messagebus.EventTriggers;

/**
 * A policy the server configures: applied when the server applies the features, rolled back with
 * them; a failure is logged with the policy's type.
 */
public abstract class BasePolicy {
    private final PolicyContext policyContext;

    protected BasePolicy(final PolicyContext policyContext) {
        this.policyContext = policyContext;
    }

    @EventTriggers(@EventFilter(value = "net.quaritor.mobicontrol.feature", action = "apply"))
    public void onApply() {
        // Only ConfigurationException is caught and logged with featureType(); a runtime exception
        // from apply still reaches the caller.
        try {
            apply();
        } catch (final ConfigurationException e) {
            policyContext.getLogger().error(e, "[BasePolicy][onApply] - %s failed", featureType());
        }
    }

    @EventTriggers(@EventFilter(value = "net.quaritor.mobicontrol.feature", action = "rollback"))
    public void onRollback() {
        try {
            rollback();
        } catch (final ConfigurationException e) {
            policyContext.getLogger().error(e, "[BasePolicy][onRollback] - %s failed", featureType());
        }
    }

    public abstract void apply() throws ConfigurationException;

    /**
     * Unlike apply and rollback, wipe has no event-triggered wrapper, so it runs only when called
     * directly.
     */
    public abstract void wipe() throws ConfigurationException;

    public abstract void rollback() throws ConfigurationException;

    /**
     * Used only to name the policy in failure log lines.
     */
    protected abstract PolicyType featureType();
}
