/*
 * Severity carried by a DsMessage, stored in its extras by name.
 */
package net.quaritor.mobicontrol.ds.message;

public enum MessageLevel {
    INFO,
    WARNING,
    ERROR
}
