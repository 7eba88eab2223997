/*
 * Points the app's external files folders and Environment's per-path storage queries at the
 * volumes listed by the app's mount service. getExternalFilesDirs builds one folder for each
 * listed volume. The Volumes queries map a path back to the first volume whose root holds it, so
 * each returned folder is described by its own volume's state, emulation and removability. The
 * volume list is read again on every call, so changes in the mount service take effect at once.
 */
package net.quaritor.mobicontrol;

import android.os.Environment;
import android.os.storage.StorageVolume;

import java.io.File;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * The device's part of the app's shared storage, which Robolectric gives as one folder of its own:
 * the app has its files folder on each volume of the device's storage (mount) service, and the
 * Environment answers for a path from the volume that holds it.
 */
@Implements(className = ShadowContextImpl.CLASS_NAME, isInAndroidSdk = false)
public class DeviceStorage extends ShadowContextImpl {

    @Implementation
    protected File[] getExternalFilesDirs(final String type) {
        final StorageVolume[] volumes = volumes();
        final File[] folders = new File[volumes.length];
        for (int i = 0; i < volumes.length; i++) {
            // Each volume gives <root>/Android/data/<package>/files, plus type as a subfolder when
            // type is not null. For a volume at /storage/sdcard1, package a.b and type "Music",
            // this is /storage/sdcard1/Android/data/a.b/files/Music. The folders are only named
            // here and never created.
            final File files = new File(volumes[i].getPath(), "Android/data/" + RuntimeEnvironment.getApplication().getPackageName() + "/files");
            folders[i] = type == null ? files : new File(files, type);
        }
        return folders;
    }

    private static StorageVolume[] volumes() {
        // The application must be an AgentStart.DeviceApplication, or the cast throws. The array
        // keeps the mount service's order, and both callers depend on that order.
        return ((AgentStart.DeviceApplication) RuntimeEnvironment.getApplication()).mountService.getVolumeList();
    }

    /** The device's volume that holds the path, or null. */
    private static StorageVolume volumeOf(final File path) {
        for (final StorageVolume volume : volumes()) {
            // Path.startsWith compares whole name elements, so /storage/sdcard10 does not count as
            // lying under /storage/sdcard1. When volumes nest, the first one listed wins.
            if (path.toPath().startsWith(volume.getPath())) {
                return volume;
            }
        }
        return null;
    }

    /** Environment's storage queries, answered by the device's mount service. */
    @Implements(Environment.class)
    public static class Volumes extends ShadowEnvironment {
        @Implementation
        protected static String getExternalStorageState(final File path) {
            final StorageVolume volume = volumeOf(path);
            // A path on no listed volume gets MEDIA_UNKNOWN here and false from the two queries
            // below.
            return volume == null ? Environment.MEDIA_UNKNOWN : volume.getState();
        }

        @Implementation
        protected static boolean isExternalStorageEmulated(final File path) {
            final StorageVolume volume = volumeOf(path);
            return volume != null && volume.isEmulated();
        }

        @Implementation
        protected static boolean isExternalStorageRemovable(final File path) {
            final StorageVolume volume = volumeOf(path);
            return volume != null && volume.isRemovable();
        }

        @Implementation
        protected static boolean isExternalStorageEmulated() {
            // Unlike the path forms, this asks the mount service itself and not any one volume.
            return ((AgentStart.DeviceApplication) RuntimeEnvironment.getApplication()).mountService.isExternalStorageEmulated();
        }
    }
}
