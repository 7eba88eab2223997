/*
 * Describes one API entry: a required name, visibility defaulting to Public, and a target class.
 */
package net.quaritor.mobicontrol.annotation;

public @interface ApiItem {

    String name();

    Visibility visibility() default Visibility.Public;

    Class<?> targetClass() default Object.class;
}
