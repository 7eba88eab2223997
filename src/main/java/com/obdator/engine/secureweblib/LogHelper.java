/*
 * Static facade that forwards debug and error messages to the shared Logger instance, which it
 * fetches once when the class loads.
 */
package com.obdator.engine.secureweblib;

import com.obdator.engine.common.Logger;

public final class LogHelper {

    private static Logger logger = Logger.getInstance();

    public static void debug(String msg) {
        logger.d(msg);
    }

    public static void error(String msg) {
        logger.e(msg);
    }

    public static void error(String msg, Throwable cause) {
        logger.e(msg, cause);
    }
}
