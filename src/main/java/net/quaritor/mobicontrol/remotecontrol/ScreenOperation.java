/*
 * SotiScreenCaptureUnified treats START and RESUME as running and every other value as stopped.
 */
package net.quaritor.mobicontrol.remotecontrol;

/**
 * The operations the screen-capture manager runs on the capture.
 */
public enum ScreenOperation {
    READY,
    START,
    PAUSE,
    RESUME,
    STOP
}
