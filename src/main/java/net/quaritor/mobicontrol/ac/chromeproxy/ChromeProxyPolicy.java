/*
 * Drives Chrome proxy management as a managed policy of type ChromeProxy. apply only syncs the
 * ChromeRestrictionManager. wipe, also run on the agent wipe event, deletes the stored proxy
 * settings and then hands the provider to the manager, so the provider now reports
 * ProxyConfig.DIRECT, as the debug line records. Rollback does nothing.
 */
package net.quaritor.mobicontrol.ac.chromeproxy;

import com.google.inject.Inject;

import net.quaritor.mobicontrol.chrome.ChromeRestrictionManager;
import net.quaritor.mobicontrol.messagebus.EventFilter;
import net.quaritor.mobicontrol.messagebus.EventTriggers;
import net.quaritor.mobicontrol.messagebus.Managed;
import net.quaritor.mobicontrol.configuration.ConfigurationException;
import net.quaritor.mobicontrol.policy.BasePolicy;
import net.quaritor.mobicontrol.policy.PolicyContext;
import net.quaritor.mobicontrol.policy.PolicyType;
import net.quaritor.mobicontrol.logging.Logger;

/**
 * Policy class for Chrome proxy management.
 */
@Managed
public class ChromeProxyPolicy extends BasePolicy {
	
	private final ChromeRestrictionManager manager;
	private final ChromeProxyRestrictionProvider provider;
	private final Logger logger;
	
	/**
	 * Called by guice.
	 */
	@Inject
	public ChromeProxyPolicy(final PolicyContext policyContext,
							 final ChromeRestrictionManager manager,
							 final ChromeProxyRestrictionProvider provider,
							 final Logger logger) {
		super(policyContext);
		this.manager = manager;
		this.provider = provider;
		this.logger = logger;
	}

	@Override
	public void apply() throws ConfigurationException {
		this.manager.sync();
	}
	
	@Override
	@EventTriggers(@EventFilter("net.quaritor.mobicontrol.agentWipe"))
	public void wipe() throws ConfigurationException {
		// Clearing must come first: with the section deleted, getProxyConfig falls back to DIRECT
		// before the provider is handed to the manager.
		this.provider.clearProxy();
		this.manager.apply(this.provider);
		this.logger.debug("[AfwChromeProxyProcessor][wipe] Set chrome proxy to DIRECT");
	}
	
	@Override
	public void rollback() throws ConfigurationException {
	}
	
	@Override
	protected PolicyType featureType() {
		return PolicyType.ChromeProxy;
	}
}
