/*
 * Decides whether a named toggle is on: a stored state wins, else the shipped default applies.
 */
package net.quaritor.mobicontrol.toggle;

public class ToggleProvider {
    private final ToggleSettings settings;
    private final ToggleStorage storage;

    public ToggleProvider(final ToggleSettings settings, final ToggleStorage storage) {
        this.settings = settings;
        this.storage = storage;
    }

    public boolean isEnabled(final String name) {
        // Example: a toggle listed as disabled by default but stored as true is on; with nothing
        // stored, it is off.
        return storage.contains(name) ? storage.isEnabled(name) : settings.isEnabledByDefault(name);
    }
}
