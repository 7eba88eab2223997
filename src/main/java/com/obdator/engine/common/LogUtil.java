/*
 * Static logging helpers that pass each message, with an optional throwable, to one shared
 * ILogger.
 */
package com.obdator.engine.common;

import com.obdator.engine.logger.ILogger;

public class LogUtil {

	/**
	 * Fetched once when the class loads, so every call below uses this same logger.
	 */
	private static ILogger logger = Logger.getInstance();

	public static void verbose(String msg) {
		logger.v(msg);
	}

	public static void info(String msg, Throwable tr) {
		logger.i(msg, tr);
	}

	public static void debug(String msg) {
		logger.d(msg);
	}

	public static void error(String msg, Throwable tr) {
		logger.e(msg, tr);
	}

	public static void info(String msg) {
		logger.i(msg);
	}

	public static void warn(String msg) {
		logger.w(msg);
	}

	public static void error(String msg) {
		logger.e(msg);
	}
}
