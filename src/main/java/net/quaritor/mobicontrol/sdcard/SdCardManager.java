/*
 * Operations every SD card manager offers; SdCardManagerProvider picks the implementation for each
 * device. Every method may throw SdCardException, and the per-volume methods take the volume's
 * path as a File.
 */
package net.quaritor.mobicontrol.sdcard;

import java.io.File;
import java.util.List;

/**
 * The device's storage volumes: their state, mounting and USB sharing.
 */
public interface SdCardManager {
    /**
     * SdCardManagerBase also calls init from most of its methods, and release lets a later init
     * start over.
     */
    void init() throws SdCardException;

    List<SdCardVolume> getMounts() throws SdCardException;

    SdCardVolume getPrimaryMount() throws SdCardException;

    SdCardState getState(File path) throws SdCardException;

    SdCardResult getMountResult(File path) throws SdCardException;

    void refreshState() throws SdCardException;

    void unmount(File path, boolean force) throws SdCardException;

    /**
     * Listeners are told only that something changed; they ask the manager for the new state.
     */
    void addListener(SdCardListener listener) throws SdCardException;

    void removeListener(SdCardListener listener) throws SdCardException;

    void release() throws SdCardException;

    boolean isEmulated(File path) throws SdCardException;

    boolean isRemovable(File path) throws SdCardException;

    boolean hasUnmountedVolumes() throws SdCardException;

    boolean hasMountedVolumes() throws SdCardException;

    boolean hasRemovableVolumes() throws SdCardException;

    SdCardResult getUnmountResult(File path) throws SdCardException;

    boolean isReadOnly(File path) throws SdCardException;

    boolean isEmulated() throws SdCardException;

    void enableUsbShare() throws SdCardException;

    void disableUsbShare() throws SdCardException;

    boolean isUsbShareEnabled() throws SdCardException;

    boolean isMtpOrPtpEnabled() throws SdCardException;

    int[] getFormatSteps(File path) throws SdCardException;

    boolean isMounted(File path) throws SdCardException;
}
