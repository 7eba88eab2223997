/*
 * Maps the wire codes 50 to 54 to binary message types. fromCode scans all values and returns
 * absent for any other code, which the dispatcher then logs as having no handler.
 */
package net.quaritor.comm;

import com.google.common.base.Optional;

/**
 * The binary message types, each with its code on the wire: "BT" messages are binary transfers,
 * "TEM" ones telecom expense (cellular traffic) statistics.
 */
public enum MessageType {
    BT_STATS_REQUEST(50),
    BT_STATS_RECEIVED(51),
    TEM_STATS_REQUEST(52),
    TEM_STATS_RECEIVED(53),
    BT_CERT_PFX(54);

    private final int code;

    MessageType(final int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }

    public static Optional<MessageType> fromCode(final int code) {
        for (final MessageType type : values()) {
            // The codes are distinct, so the first match is the only one.
            if (type.code == code) {
                return Optional.of(type);
            }
        }
        return Optional.absent();
    }
}
