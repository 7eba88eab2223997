/*
 * Supplies the do-nothing SdCardManager: no volumes, no primary mount, failed mount and unmount
 * results, an unknown state and no-op actions. Concrete managers extend it and override only what
 * they support. hasUnmountedVolumes and hasRemovableVolumes iterate over getMounts(), so they pick
 * up an overriding subclass's list. hasMountedVolumes answers false unless it is overridden.
 */
package net.quaritor.mobicontrol.sdcard;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * <p>Implementation returning no volumes.</p>
 */
public class NullSdCardManager implements SdCardManager {

    @Override
    public void init() throws SdCardException {
    }

    @Override
    public List<SdCardVolume> getMounts() throws SdCardException {
        // A new list is returned on each call, so a caller that adds to it does not change later
        // results.
        return new ArrayList<>();
    }

    @Override
    public SdCardVolume getPrimaryMount() throws SdCardException {
        // A null result means there is no primary mount, and callers must check for it.
        return null;
    }

    @Override
    public SdCardState getState(final File path) throws SdCardException {
        // Every path reports the unknown state.
        return SdCardState.SD_CARD_UNKNOWN;
    }

    @Override
    public SdCardResult getMountResult(final File path) throws SdCardException {
        // Mounting is never reported as successful here.
        return SdCardResult.SD_CARD_RESULT_FAILED;
    }

    @Override
    public void refreshState() throws SdCardException {
    }

    @Override
    public void unmount(final File path, final boolean force) throws SdCardException {
    }

    @Override
    public void addListener(final SdCardListener listener) throws SdCardException {
    }

    @Override
    public void removeListener(final SdCardListener listener) throws SdCardException {
    }

    @Override
    public void release() throws SdCardException {
    }

    @Override
    public boolean isEmulated(final File path) throws SdCardException {
        // With these defaults, any path looks like emulated, fixed storage.
        return true;
    }

    @Override
    public boolean isRemovable(final File path) throws SdCardException {
        return false;
    }

    /**
     * Looks at the mounts of subclasses too. Each of these checks rebuilds the mount list, so the
     * result reflects state at the time of the call.
     */
    @Override
    public boolean hasUnmountedVolumes() throws SdCardException {
        for (final SdCardVolume mount : getMounts()) {
            // With the empty default list the loop never runs and the result is false.
            if (!mount.isMounted()) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean hasMountedVolumes() throws SdCardException {
        return false;
    }

    @Override
    public boolean hasRemovableVolumes() throws SdCardException {
        for (final SdCardVolume mount : getMounts()) {
            // The first removable volume ends the search; none at all gives false.
            if (mount.isRemovable()) {
                return true;
            }
        }
        return false;
    }

    @Override
    public SdCardResult getUnmountResult(final File path) throws SdCardException {
        return SdCardResult.SD_CARD_RESULT_FAILED;
    }

    @Override
    public boolean isReadOnly(final File path) throws SdCardException {
        return false;
    }

    @Override
    public boolean isEmulated() throws SdCardException {
        // This no-argument variant answers false, separately from isEmulated(File), which answers
        // true.
        return false;
    }

    @Override
    public void enableUsbShare() throws SdCardException {
    }

    @Override
    public void disableUsbShare() throws SdCardException {
    }

    @Override
    public boolean isUsbShareEnabled() throws SdCardException {
        return false;
    }

    @Override
    public boolean isMtpOrPtpEnabled() throws SdCardException {
        return false;
    }

    @Override
    public int[] getFormatSteps(final File path) throws SdCardException {
        // Zero steps are returned for any path.
        return new int[0];
    }

    @Override
    public boolean isMounted(final File path) throws SdCardException {
        return false;
    }
}
