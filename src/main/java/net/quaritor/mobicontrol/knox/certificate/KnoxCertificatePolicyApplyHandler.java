/*
 * Script apply command that runs the certificate policy processor and reports OK. Exceptions from
 * apply are not caught here, so they reach the caller instead of becoming a failed result.
 */
package net.quaritor.mobicontrol.knox.certificate;

import com.google.inject.Inject;

import net.quaritor.mobicontrol.script.ApplyCommand;
import net.quaritor.mobicontrol.script.ScriptResult;

public class KnoxCertificatePolicyApplyHandler implements ApplyCommand {
    private final KnoxCertificatePolicyProcessor processor;

    @Inject
    public KnoxCertificatePolicyApplyHandler(final KnoxCertificatePolicyProcessor processor) {
        this.processor = processor;
    }

    @Override
    public ScriptResult execute(final String[] arguments) {
        processor.apply();
        return ScriptResult.OK;
    }
}
