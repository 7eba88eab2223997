/*
 * Base for background work: subclasses implement executeInternal, and run turns any throwable into
 * a return value.
 */
package net.quaritor.mobicontrol.task;

/**
 * A piece of work run by the TaskRunner; what executeInternal throws is kept as its failure.
 */
public abstract class Task<R, E extends Throwable> {
    protected abstract void executeInternal() throws E;

    /**
     * Returns null on success and the caught throwable otherwise, Errors included, so it never
     * throws.
     */
    Throwable run() {
        try {
            executeInternal();
            return null;
        } catch (final Throwable e) {
            return e;
        }
    }
}
