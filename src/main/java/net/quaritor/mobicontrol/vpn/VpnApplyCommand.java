/*
 * Script command that runs the processor injected under @Vpn and reduces its outcome to OK or
 * FAILED.
 */
package net.quaritor.mobicontrol.vpn;

import com.google.inject.Inject;

import net.quaritor.mobicontrol.configuration.ConfigurationException;
import net.quaritor.mobicontrol.configuration.ConfigurationProcessor;
import net.quaritor.mobicontrol.script.ApplyCommand;
import net.quaritor.mobicontrol.script.ScriptResult;

/**
 * apply vpn: applies the VPN profiles the server sent.
 */
public class VpnApplyCommand implements ApplyCommand {
    private final ConfigurationProcessor processor;

    @Inject
    public VpnApplyCommand(@Vpn final ConfigurationProcessor processor) {
        this.processor = processor;
    }

    @Override
    public ScriptResult execute(final String[] arguments) {
        try {
            processor.apply();
            return ScriptResult.OK;
        } catch (final ConfigurationException e) {
            return ScriptResult.FAILED;
        }
    }
}
