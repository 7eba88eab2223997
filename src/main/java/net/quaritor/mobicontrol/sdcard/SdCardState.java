/*
 * Volume states; SdCardStateConverter maps Android's media state strings onto them.
 */
package net.quaritor.mobicontrol.sdcard;

public enum SdCardState {
    SD_CARD_UNKNOWN,
    SD_CARD_MOUNTED,
    SD_CARD_MOUNTED_READ_ONLY,
    SD_CARD_UNMOUNTED,
    SD_CARD_REMOVED,
    SD_CARD_SHARED
}
