package net.quaritor.mobicontrol.annotation;

/**
 * All deprecated public APIs should be annotated with this annotation
 */
public @interface Deprecated {
}
