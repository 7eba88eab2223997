// Stand-in for Android's hidden storage result codes, which android-all 15 no longer has.
package android.os.storage;

public final class StorageResultCode {
    public static final int OperationSucceeded = 0;
    public static final int OperationFailedInternalError = -1;
    public static final int OperationFailedNoMedia = -2;
    public static final int OperationFailedStorageBusy = -4;

    private StorageResultCode() {
    }
}
