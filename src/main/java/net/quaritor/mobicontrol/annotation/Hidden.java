/*
 * Marker with no members; it declares no Retention or Target restriction.
 */
package net.quaritor.mobicontrol.annotation;

public @interface Hidden {
}
