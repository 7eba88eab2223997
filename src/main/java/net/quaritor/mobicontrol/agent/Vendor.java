/*
 * Device makers the agent tells apart; GENERIC is the stored default.
 */
package net.quaritor.mobicontrol.agent;

public enum Vendor {
    GENERIC,
    GOOGLE,
    LG,
    MOTOROLA,
    SAMSUNG,
    SONY,
    ZEBRA
}
