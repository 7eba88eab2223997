/*
 * Source of the foreground component; the Guava Optional is absent when no component is known.
 */
package net.quaritor.mobicontrol.appcontrol.blacklist.manual;

import android.content.ComponentName;

import com.google.common.base.Optional;

/**
 * The component in the foreground, when one is known.
 */
public interface TopRunningComponent {
    Optional<ComponentName> getTopRunningComponent();
}
