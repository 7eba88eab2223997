/*
 * Attaches a required name and a description that falls back to "Unknown".
 */
package net.quaritor.mobicontrol.annotation;

public @interface Info {

    String name();

    String description() default "Unknown";
}
