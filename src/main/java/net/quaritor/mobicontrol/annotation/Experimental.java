package net.quaritor.mobicontrol.annotation;

/**
 * Annotation to indicate that APIs are experimental
 */
public @interface Experimental {
}
