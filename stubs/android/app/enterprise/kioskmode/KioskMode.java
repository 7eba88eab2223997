// Stand-in for Samsung Knox's KioskMode (device service): one instance per process.
package android.app.enterprise.kioskmode;

import android.content.Context;

public class KioskMode {
    private static KioskMode instance;

    public static synchronized KioskMode getInstance(Context context) {
        if (instance == null) {
            instance = new KioskMode();
        }
        return instance;
    }
}
