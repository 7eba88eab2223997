/*
 * A contract with two lifecycle calls, start and stop, which an implementation pairs around its
 * work.
 */
package com.obdator.engine.secureweblib;

/**
 * Watches the browsers while started.
 */
interface SecurityMonitor {
    void start();

    void stop();
}
