/*
 * Level-per-method logging contract, as Logger implements it over the Android log; only d, i and e
 * also take a Throwable.
 */
package com.obdator.engine.logger;

/**
 * Logging interface of the engine; one method per log level.
 */
public interface ILogger {
    void v(String msg);
    void d(String msg);
    void d(String msg, Throwable tr);
    void i(String msg);
    void i(String msg, Throwable tr);
    void w(String msg);
    void e(String msg);
    void e(String msg, Throwable tr);
}
