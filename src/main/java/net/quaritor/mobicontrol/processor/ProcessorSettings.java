/*
 * ModulesRegistry calls isEnabled with each candidate's feature name and skips the module when it
 * returns false.
 */
package net.quaritor.mobicontrol.processor;

/**
 * Tells which processors (features) may run.
 */
public interface ProcessorSettings {
    boolean isEnabled(String name);
}
