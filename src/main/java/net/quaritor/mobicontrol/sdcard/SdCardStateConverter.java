/*
 * Maps the Environment.MEDIA_* state strings the mount service returns onto SdCardState. Each
 * check is a plain equals on a distinct constant, so the order of the checks does not matter.
 */
package net.quaritor.mobicontrol.sdcard;

import android.os.Environment;

/**
 * Reads Android's storage state strings.
 */
public final class SdCardStateConverter {
    private SdCardStateConverter() {
    }

    public static SdCardState fromString(final String state) {
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            return SdCardState.SD_CARD_MOUNTED;
        }
        if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
            return SdCardState.SD_CARD_MOUNTED_READ_ONLY;
        }
        if (Environment.MEDIA_UNMOUNTED.equals(state)) {
            return SdCardState.SD_CARD_UNMOUNTED;
        }
        // A bad removal counts as removed.
        if (Environment.MEDIA_REMOVED.equals(state) || Environment.MEDIA_BAD_REMOVAL.equals(state)) {
            return SdCardState.SD_CARD_REMOVED;
        }
        if (Environment.MEDIA_SHARED.equals(state)) {
            return SdCardState.SD_CARD_SHARED;
        }
        // Null and every other string, such as MEDIA_CHECKING or MEDIA_NOFS, become
        // SD_CARD_UNKNOWN.
        return SdCardState.SD_CARD_UNKNOWN;
    }
}
