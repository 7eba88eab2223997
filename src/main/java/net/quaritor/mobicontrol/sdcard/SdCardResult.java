/*
 * Outcome of SdCardManager's getMountResult and getUnmountResult.
 */
package net.quaritor.mobicontrol.sdcard;

public enum SdCardResult {
    SD_CARD_RESULT_SUCCEEDED,
    SD_CARD_RESULT_FAILED
}
