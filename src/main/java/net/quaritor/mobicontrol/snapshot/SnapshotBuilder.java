/*
 * Builds the device snapshot by running every injected SnapshotItem against one PropertyList.
 * Items run in name order and each writes its own keys. In a partial build, items that say they
 * are not needed are skipped. An item's exception is logged and the build goes on, so one bad item
 * never stops the snapshot.
 */
package net.quaritor.mobicontrol.snapshot;

import com.google.inject.Inject;

import java.util.Map;
import java.util.TreeMap;

import net.quaritor.mobicontrol.logging.Logger;
import net.quaritor.mobicontrol.util.PropertyList;

/**
 * Builds the device snapshot from the bound snapshot items, in the order of their names; a
 * partial snapshot has only the items that are needed for it. A failing item is left out.
 */
public class SnapshotBuilder {
    /**
     * Keyed by the name each item is bound under. The map is kept as injected and sorted only
     * during each build.
     */
    private final Map<String, SnapshotItem> items;
    private final Logger logger;

    @Inject
    public SnapshotBuilder(final Map<String, SnapshotItem> items, final Logger logger) {
        this.items = items;
        this.logger = logger;
    }

    public PropertyList build(final boolean partial) {
        final PropertyList snapshot = new PropertyList();
        // The TreeMap copy sorts the names alphabetically, so the key order in the result is the
        // same on every build; for example, "battery" runs before "memory".
        for (final Map.Entry<String, SnapshotItem> item : new TreeMap<>(items).entrySet()) {
            if (partial && !item.getValue().isNeededForPartialSnapshot()) {
                continue;
            }
            try {
                item.getValue().add(snapshot);
            } catch (final SnapshotItemException e) {
                logger.error(e, "[SnapshotBuilder][build] - item %s failed", item.getKey());
            }
        }
        return snapshot;
    }
}
