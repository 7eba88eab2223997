/*
 * Builds its only view in code: a text view showing the app_name string, with no layout file.
 */
package net.quaritor.mobicontrol;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

/**
 * The agent's main screen, which its notifications open; it shows the agent's name.
 */
public class MainActivity extends Activity {
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final TextView view = new TextView(this);
        // The resource class is referenced by its full package name because it belongs to a
        // different package from this activity.
        view.setText(net.quaritor.mobicontrol.core.R.string.app_name);
        setContentView(view);
    }
}
