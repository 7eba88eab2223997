/*
 * An immutable holder of one settings section name, fixed at construction and read back unchanged.
 */
package net.quaritor.mobicontrol.config;

/**
 * A feature's configuration: the settings section the server writes it to.
 */
public class Configuration {
    private final String section;

    public Configuration(final String section) {
        this.section = section;
    }

    public String getSection() {
        return section;
    }
}
