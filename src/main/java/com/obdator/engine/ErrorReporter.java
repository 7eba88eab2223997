/*
 * Passes an unexpected throwable, with a fixed message, to the instance returned by the common
 * Logger's getInstance.
 */
package com.obdator.engine;

/**
 * Reports unexpected errors of the engine to its log.
 */
final class ErrorReporter {

    private ErrorReporter() {
    }

    static void report(Throwable t) {
        com.obdator.engine.common.Logger.getInstance().e("Engine error", t);
    }
}
