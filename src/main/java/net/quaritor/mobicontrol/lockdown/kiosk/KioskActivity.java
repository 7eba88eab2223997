/*
 * A plain activity with no layout file and no saved state; its whole content is one text view made
 * in code.
 */
package net.quaritor.mobicontrol.lockdown.kiosk;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

/**
 * The kiosk screen the floating button opens; it shows the agent's name.
 */
public class KioskActivity extends Activity {
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final TextView view = new TextView(this);
        // The string comes from the core module's resources.
        view.setText(net.quaritor.mobicontrol.core.R.string.app_name);
        setContentView(view);
    }
}
