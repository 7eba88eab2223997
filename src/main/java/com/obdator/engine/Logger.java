/*
 * Static shortcuts for the scanner classes. Each method passes its arguments to the matching
 * method of the ILogger instance, which is taken once from the common Logger when this class
 * loads.
 */
package com.obdator.engine;

import com.obdator.engine.logger.ILogger;

/**
 * Static logging for the scanner classes; delegates to the common engine logger.
 */
final class Logger {

    private static final ILogger logger = com.obdator.engine.common.Logger.getInstance();

    static void verbose(String msg) { logger.v(msg); }
    static void debug(String msg) { logger.d(msg); }
    static void debug(String msg, Throwable tr) { logger.d(msg, tr); }
    static void info(String msg) { logger.i(msg); }
    static void warn(String msg) { logger.w(msg); }
    static void error(String msg) { logger.e(msg); }
}
