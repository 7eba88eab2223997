/*
 * Lists storage through the app-specific external files directories reported by Context, asking
 * Environment for each directory whether it is emulated or removable, instead of using a mount
 * service. Operations that are not overridden here, such as unmounting, USB sharing and format
 * steps, keep the inert defaults of NullSdCardManager. getMounts builds a fresh list on every
 * call, and hasMountedVolumes and the inherited volume checks iterate over that list.
 */
package net.quaritor.mobicontrol.sdcard;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Environment;
import android.support.annotation.NonNull;

import net.quaritor.mobicontrol.logging.Logger;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Lint's API-level warnings are suppressed for the per-path Environment calls and
 * getExternalFilesDirs used below.
 */
@SuppressLint("NewApi")
public class GenericSdCardManager extends NullSdCardManager {
    private final Context context;
    private final Logger logger;

    public GenericSdCardManager(final Context context, final Logger logger) {
        this.context = context;
        this.logger = logger;
    }

    @Override
    public List<SdCardVolume> getMounts() throws SdCardException {
        final List<SdCardVolume> list = new ArrayList<>();
        // There is one array element per storage device. Each path is the app's own directory on
        // that volume, not the volume root.
        final File[] externalFilesDirs = context.getExternalFilesDirs(null);
        for (final File externalFilesDir : externalFilesDirs) {
            //externalFilesDir may be null if the primary external storage is unavailable
            if (externalFilesDir != null) {
                SdCardVolume sdCardVolume = createMount(externalFilesDir);
                list.add(sdCardVolume);
                logger.info("[Generic50SdCardManager][getMounts] add mount: %s", sdCardVolume.toString());
            }
        }
        return list;
    }

    @NonNull
    private SdCardVolume createMount(final File file) {
        // Both flags are asked of Environment for this exact path, so each volume is classified on
        // its own.
        return new SdCardVolume(this, file,
                Environment.isExternalStorageEmulated(file),
                Environment.isExternalStorageRemovable(file),
                logger);
    }

    @Override
    public SdCardVolume getPrimaryMount() throws SdCardException {
        final File dir = context.getExternalFilesDir(null);
        // dir is null while the primary external storage is unavailable; there is no mount then.
        if (dir == null) {
            return null;
        }
        return createMount(dir);
    }

    @Override
    public SdCardState getState(final File path) throws SdCardException {
        return SdCardStateConverter.fromString(Environment.getExternalStorageState(path));
    }

    @Override
    public boolean isEmulated(final File path) throws SdCardException {
        return Environment.isExternalStorageEmulated(path);
    }

    @Override
    public boolean isRemovable(final File path) throws SdCardException {
        return Environment.isExternalStorageRemovable(path);
    }

    @Override
    public boolean hasMountedVolumes() throws SdCardException {
        for (final SdCardVolume mount : getMounts()) {
            // A volume counts here when it is removable and not in the removed state. For example,
            // an emulated, non-removable primary volume never counts, while a removable card in
            // any other state, even unmounted, does.
            if (mount.isRemovable() && mount.getState() != SdCardState.SD_CARD_REMOVED) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean isReadOnly(final File path) throws SdCardException {
        // Only the mounted-read-only state gives true; a writable mounted volume or an unmounted
        // one gives false.
        return Environment.getExternalStorageState(path).equals(Environment.MEDIA_MOUNTED_READ_ONLY);
    }

    @Override
    public boolean isEmulated() throws SdCardException {
        // This no-argument variant reports on the primary external storage only.
        return Environment.isExternalStorageEmulated();
    }
}
