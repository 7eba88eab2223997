/*
 * Singleton ILogger that sends every level to android.util.Log under one fixed tag, so all engine
 * messages can be filtered by that tag.
 */
package com.obdator.engine.common;

import android.util.Log;

import com.obdator.engine.logger.ILogger;

/**
 * The engine's logger: writes to the Android log under one tag.
 */
public final class Logger implements ILogger {

    private static final String TAG = "ObdatorEngine";
    /**
     * Created eagerly at class load, so getInstance never returns null and needs no locking.
     */
    private static final Logger instance = new Logger();

    public static Logger getInstance() {
        return instance;
    }

    @Override public void v(String msg) { Log.v(TAG, msg); }
    @Override public void d(String msg) { Log.d(TAG, msg); }
    @Override public void d(String msg, Throwable tr) { Log.d(TAG, msg, tr); }
    @Override public void i(String msg) { Log.i(TAG, msg); }
    @Override public void i(String msg, Throwable tr) { Log.i(TAG, msg, tr); }
    /**
     * w and v have no Throwable variant, since ILogger declares none.
     */
    @Override public void w(String msg) { Log.w(TAG, msg); }
    @Override public void e(String msg) { Log.e(TAG, msg); }
    @Override public void e(String msg, Throwable tr) { Log.e(TAG, msg, tr); }
}
