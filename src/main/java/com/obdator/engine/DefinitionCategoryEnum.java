/*
 * Maps category numbers 1 to 9 to constants and back, and takes any unknown number as
 * Unclassified.
 */
package com.obdator.engine;

/**
 * Malware categories, by the number that definitions and the cloud scan use (0 means clean).
 */
enum DefinitionCategoryEnum {
    Trojan(1),
    Adware(2),
    SystemMonitor(3),
    PUA(4),
    Worm(5),
    Rootkit(6),
    Spyware(7),
    Unclassified(8),
    PUAAdSDK(9);

    private final int value;

    DefinitionCategoryEnum(int value) {
        this.value = value;
    }

    int getValue() {
        return value;
    }

    /** An unknown number counts as Unclassified */
    static DefinitionCategoryEnum fromValue(int value) {
        // Linear scan of the nine constants. fromValue(0) and fromValue(42) both give Unclassified
        // because neither number matches a constant.
        for (DefinitionCategoryEnum c : values()) {
            if (c.value == value) {
                return c;
            }
        }
        return Unclassified;
    }
}
