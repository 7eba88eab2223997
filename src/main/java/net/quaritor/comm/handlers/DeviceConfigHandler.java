/*
 * Parses each string of the message into a section, key and value, then writes or deletes that
 * setting; anything that does not parse is logged and skipped. After the whole batch it posts a
 * single apply message, so features read the new settings together. No reply is sent.
 */
package net.quaritor.comm.handlers;

import com.google.common.base.Optional;
import com.google.inject.Inject;

import java.io.IOException;

import net.quaritor.comm.CommMessage;
import net.quaritor.mobicontrol.logging.Logger;
import net.quaritor.mobicontrol.messagebus.Message;
import net.quaritor.mobicontrol.messagebus.MessageBus;
import net.quaritor.mobicontrol.settings.SectionName;
import net.quaritor.mobicontrol.settings.SettingValue;
import net.quaritor.mobicontrol.settings.SettingsStorage;

/**
 * The device configuration: settings "SECTION.KEY=VALUE" (an empty value deletes the key) stored,
 * then the features applied.
 */
public class DeviceConfigHandler implements CommMessageHandler {
    private final SettingsStorage storage;
    private final MessageBus messageBus;
    private final Logger logger;

    @Inject
    public DeviceConfigHandler(final SettingsStorage storage, final MessageBus messageBus, final Logger logger) {
        this.storage = storage;
        this.messageBus = messageBus;
        this.logger = logger;
    }

    @Override
    public Optional<CommMessage> handle(final CommMessage message) throws IOException {
        for (final String setting : message.readStrings()) {
            final int dot = setting.indexOf('.');
            final int equals = setting.indexOf('=');
            // Requires a non-empty section before the first dot and a non-empty key between that
            // dot and the first equals sign. Example: "Net.Proxy=on" has dot 3 and equals 9,
            // giving section Net, key Proxy, value on. "Net.=x" has equals 4, which is below dot+2
            // = 5, so it is skipped. A missing equals sign gives -1, which is also skipped.
            if (dot <= 0 || equals < dot + 2) {
                logger.warn("[DeviceConfigHandler][handle] not a setting: %s", setting);
                continue;
            }
            // Only the first dot splits, so any later dots stay in the key: "A.b.c=1" gives key
            // "b.c".
            final SectionName name = SectionName.of(setting.substring(0, dot), setting.substring(dot + 1, equals));
            final String value = setting.substring(equals + 1);
            if (value.isEmpty()) {
                storage.deleteKey(name);
            } else {
                storage.setValue(name, SettingValue.of(value));
            }
        }
        // Posted even when the message was empty or every entry was skipped.
        messageBus.post(Message.create("net.quaritor.mobicontrol.feature", "apply"));
        return Optional.absent();
    }
}
