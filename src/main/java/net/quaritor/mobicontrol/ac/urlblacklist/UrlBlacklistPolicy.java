/*
 * Drives Chrome URL blacklist and whitelist management as a managed policy reported under the
 * WebFilter type. apply only syncs the ChromeRestrictionManager. wipe, also run on the agent wipe
 * event, deletes the stored lists and then hands the provider to the manager. Rollback does
 * nothing.
 */
package net.quaritor.mobicontrol.ac.urlblacklist;

import com.google.inject.Inject;

import net.quaritor.mobicontrol.chrome.ChromeRestrictionManager;
import net.quaritor.mobicontrol.messagebus.EventFilter;
import net.quaritor.mobicontrol.messagebus.EventTriggers;
import net.quaritor.mobicontrol.messagebus.Managed;
import net.quaritor.mobicontrol.configuration.ConfigurationException;
import net.quaritor.mobicontrol.policy.BasePolicy;
import net.quaritor.mobicontrol.policy.PolicyContext;
import net.quaritor.mobicontrol.policy.PolicyType;

/**
 * Policy class for Chrome blacklist management.
 */
@Managed
public class UrlBlacklistPolicy extends BasePolicy {
	
	private final ChromeRestrictionManager manager;
	private final UrlBlacklistRestrictionProvider settings;
	
	/**
	 * Called by guice.
	 */
	@Inject
	public UrlBlacklistPolicy(final PolicyContext policyContext, final ChromeRestrictionManager manager,
			final UrlBlacklistRestrictionProvider settings) {
		super(policyContext);
		this.manager = manager;
		this.settings = settings;
	}
	
	@Override
	public void apply() throws ConfigurationException {
		this.manager.sync();
	}
	
	@Override
	@EventTriggers(@EventFilter("net.quaritor.mobicontrol.agentWipe"))
	public void wipe() throws ConfigurationException {
		// The section must be gone before the provider is handed to the manager, so that
		// getBlacklistData returns null and both lists come out as [].
		this.settings.clearBlacklist();
		this.manager.apply(this.settings);
	}
	
	@Override
	public void rollback() throws ConfigurationException {
	}
	
	@Override
	protected PolicyType featureType() {
		return PolicyType.WebFilter;
	}
}
