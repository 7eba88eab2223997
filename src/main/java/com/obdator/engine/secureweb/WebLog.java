/*
 * Sends the URL checks' messages to the engine Logger: debug at d level, errors with their
 * throwable at e level.
 */
package com.obdator.engine.secureweb;

import com.obdator.engine.common.Logger;

/**
 * Logging of the URL checks.
 */
final class WebLog {

    private WebLog() {
    }

    static void debug(String msg) {
        Logger.getInstance().d(msg);
    }

    static void error(String msg, Throwable tr) {
        Logger.getInstance().e(msg, tr);
    }
}
