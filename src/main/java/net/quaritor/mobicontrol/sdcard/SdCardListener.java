/*
 * SdCardManagerBase calls it after rebuilding the mount list during a refresh.
 */
package net.quaritor.mobicontrol.sdcard;

/**
 * Told when a volume's state changes; it reads the new state from the manager.
 */
public interface SdCardListener {
    void onSdCardStateChanged();
}
