package net.quaritor.mobicontrol.annotation;

/**
 * Annotation used to mark APIs as stable
 */
public @interface Stable {
}
