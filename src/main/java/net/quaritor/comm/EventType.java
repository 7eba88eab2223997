/*
 * Names four event categories; nothing here ties them to codes or payloads.
 */
package net.quaritor.comm;

/**
 * The kinds of event the agent reports to the management server.
 */
public enum EventType {
    DEVICE_ERROR,
    FEATURE_NOT_SUPPORTED,
    FEATURE_STATUS,
    EVENT_LOG
}
