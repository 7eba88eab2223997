/*
 * Rebuilds the list of stored containers from numbered settings on every call and searches it with
 * a Filter. Nothing is cached, so each lookup sees the current settings. BackendIdMatcher is the
 * ready-made filter for finding a container by its server id.
 */
package net.quaritor.mobicontrol.knox.container;

import com.google.common.base.Optional;
import com.google.inject.Inject;

import java.util.ArrayList;
import java.util.List;

import net.quaritor.mobicontrol.settings.SectionName;
import net.quaritor.mobicontrol.settings.SettingsStorage;
import net.quaritor.mobicontrol.util.functional.function.Filter;

/**
 * The Knox containers the agent created: section KnoxContainers, Count, BackendId{i} and
 * NativeId{i}.
 */
public class KnoxContainerStorage {
    private static final String SECTION = "KnoxContainers";

    private final SettingsStorage settingsStorage;

    @Inject
    public KnoxContainerStorage(final SettingsStorage settingsStorage) {
        this.settingsStorage = settingsStorage;
    }

    public List<KnoxContainer> getContainers() {
        final List<KnoxContainer> containers = new ArrayList<>();
        // A missing Count gives 0 and an empty list.
        final int count = settingsStorage.getValue(SectionName.of(SECTION, "Count")).getInteger().or(0);
        // Indices here start at 0, so a count of 2 reads BackendId0/NativeId0 and
        // BackendId1/NativeId1.
        for (int i = 0; i < count; i++) {
            final String backendId = settingsStorage.getValue(SectionName.of(SECTION, "BackendId").forIndex(i)).getString().orNull();
            final Optional<Integer> nativeId = settingsStorage.getValue(SectionName.of(SECTION, "NativeId").forIndex(i)).getInteger();
            // An index missing either value is skipped, so every returned container has a non-null
            // backend id.
            if (backendId != null && nativeId.isPresent()) {
                containers.add(new KnoxContainer(backendId, nativeId.get()));
            }
        }
        return containers;
    }

    public Optional<KnoxContainer> findContainer(final Filter<Boolean, KnoxContainer> matcher) {
        for (final KnoxContainer container : getContainers()) {
            // Returns the first match in stored order, or absent when nothing matches.
            if (matcher.filter(container)) {
                return Optional.of(container);
            }
        }
        return Optional.absent();
    }

    /** Matches the container with the given backend id. */
    public static class BackendIdMatcher implements Filter<Boolean, KnoxContainer> {
        private final String backendId;

        public BackendIdMatcher(final String backendId) {
            this.backendId = backendId;
        }

        @Override
        public Boolean filter(final KnoxContainer container) {
            // getBackendId is never null here because getContainers skips such entries. A null
            // backendId in the matcher simply never matches.
            return container.getBackendId().equals(backendId);
        }
    }
}
