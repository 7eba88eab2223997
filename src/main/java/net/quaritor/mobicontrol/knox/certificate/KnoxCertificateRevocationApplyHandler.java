/*
 * Script apply command that applies the stored revocation policy through its processor and returns
 * OK. Any exception from apply propagates to the caller.
 */
package net.quaritor.mobicontrol.knox.certificate;

import com.google.inject.Inject;

import net.quaritor.mobicontrol.script.ApplyCommand;
import net.quaritor.mobicontrol.script.ScriptResult;

public class KnoxCertificateRevocationApplyHandler implements ApplyCommand {
    private final KnoxCertificateRevocationPolicyProcessor processor;

    @Inject
    public KnoxCertificateRevocationApplyHandler(final KnoxCertificateRevocationPolicyProcessor processor) {
        this.processor = processor;
    }

    @Override
    public ScriptResult execute(final String[] arguments) {
        processor.apply();
        return ScriptResult.OK;
    }
}
