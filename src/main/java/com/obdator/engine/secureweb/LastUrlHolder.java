/*
 * Volatile, so a URL written by one thread is seen by all others.
 */
package com.obdator.engine.secureweb;

/**
 * The URL last seen in a browser.
 */
public final class LastUrlHolder {
    public static volatile String lastUrl = null;

    private LastUrlHolder() {
    }
}
