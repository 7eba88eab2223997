/*
 * Callback type for code that must react as soon as the factory reset screen opens.
 */
package com.obdator.engine;

/**
 * Warned when the factory reset (master clear) screen comes up; see {@link ActivityWatcher#addListener}.
 */
public interface ProtectionListener {
    void onMasterClear();
}
