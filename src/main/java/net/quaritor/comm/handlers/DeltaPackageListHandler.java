/*
 * Applies add and remove entries from the message to the PackageList settings section, storing 1
 * as the value for each added package. It then replies with every key in the section, in sorted
 * order.
 */
package net.quaritor.comm.handlers;

import com.google.common.base.Optional;
import com.google.inject.Inject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.quaritor.comm.CommMessage;
import net.quaritor.mobicontrol.settings.SectionName;
import net.quaritor.mobicontrol.settings.SettingValue;
import net.quaritor.mobicontrol.settings.SettingsStorage;

/**
 * The changes to the device's package list: "+NAME" adds a package, "-NAME" removes one. The
 * answer is the whole list, sorted.
 */
public class DeltaPackageListHandler implements CommMessageHandler {
    static final String SECTION = "PackageList";

    private final SettingsStorage storage;

    @Inject
    public DeltaPackageListHandler(final SettingsStorage storage) {
        this.storage = storage;
    }

    @Override
    public Optional<CommMessage> handle(final CommMessage message) throws IOException {
        // Entries apply in order, so "+a" followed by "-a" leaves a absent. Any other leading
        // character is ignored. An empty string makes substring(1) throw
        // StringIndexOutOfBoundsException, which the dispatcher does not catch.
        for (final String change : message.readStrings()) {
            final SectionName name = SectionName.of(SECTION, change.substring(1));
            if (change.startsWith("+")) {
                storage.setValue(name, SettingValue.of(1));
            } else if (change.startsWith("-")) {
                storage.deleteKey(name);
            }
        }
        final List<String> packages = new ArrayList<>(storage.getSection(SECTION).getKeys());
        // Sorts in natural String order, which is case-sensitive, so "B" comes before "a".
        Collections.sort(packages);
        return Optional.of(CommMessage.of(message.getType(), packages));
    }
}
