/*
 * Routes the info package's error messages to the engine-wide Logger at error level.
 */
package com.obdator.engine.info;

import com.obdator.engine.common.Logger;

/**
 * Logging of the device information classes.
 */
final class InfoLog {

    private InfoLog() {
    }

    static void error(String msg) {
        Logger.getInstance().e(msg);
    }
}
