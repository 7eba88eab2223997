/*
 * Value object that pairs a path and fixed emulated and removable flags with the manager that
 * reports its live state. Only the flags are stored; getState, isMounted and toString each ask the
 * manager again.
 */
package net.quaritor.mobicontrol.sdcard;

import java.io.File;

import net.quaritor.mobicontrol.logging.Logger;

/**
 * A storage volume; its state is read from the manager each time it is asked. Volumes sort by
 * path.
 */
public class SdCardVolume implements Comparable<SdCardVolume> {
    private final SdCardManager manager;
    private final File path;
    private final boolean emulated;
    private final boolean removable;
    private final Logger logger;

    public SdCardVolume(final SdCardManager manager, final File path, final boolean emulated, final boolean removable, final Logger logger) {
        this.manager = manager;
        this.path = path;
        this.emulated = emulated;
        this.removable = removable;
        this.logger = logger;
    }

    public File getPath() {
        return path;
    }

    public boolean isEmulated() {
        return emulated;
    }

    public boolean isRemovable() {
        return removable;
    }

    public SdCardState getState() {
        try {
            return manager.getState(path);
        } catch (final SdCardException e) {
            // A failed read is logged and reported as SD_CARD_UNKNOWN, so isMounted then returns
            // false rather than throwing.
            logger.error(e, "[SdCardVolume][getState] - cannot read the state of %s", path);
            return SdCardState.SD_CARD_UNKNOWN;
        }
    }

    public boolean isMounted() {
        return getState() == SdCardState.SD_CARD_MOUNTED;
    }

    @Override
    public int compareTo(final SdCardVolume other) {
        // File.compareTo orders by pathname, so /mnt/sdcard sorts before /storage/emulated/0.
        return path.compareTo(other.path);
    }

    @Override
    public String toString() {
        // Printing a volume queries the manager for its state.
        return path + " " + getState() + (emulated ? " emulated" : "") + (removable ? " removable" : "");
    }
}
