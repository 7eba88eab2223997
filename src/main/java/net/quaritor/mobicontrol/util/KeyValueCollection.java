/*
 * Write-only key and value sink that snapshot items fill.
 */
package net.quaritor.mobicontrol.util;

public interface KeyValueCollection {
    void put(String key, String value);
}
