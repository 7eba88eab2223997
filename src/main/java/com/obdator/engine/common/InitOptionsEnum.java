/*
 * Defines the licence initialisation options; the default set holds only malware scanning.
 */
package com.obdator.engine.common;

import java.util.EnumSet;

/**
 * Options a caller asks for when initialising the engine licence.
 */
public enum InitOptionsEnum {
    MALWARE_SCANNING;

    /** The options used when a caller gives none */
    public static final EnumSet<InitOptionsEnum> OPTIONS_DEFAULT = EnumSet.of(MALWARE_SCANNING);
}
