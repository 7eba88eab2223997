/*
 * The empty target means this can only appear inside another annotation, such as EventTriggers; an
 * empty action matches any action.
 */
package net.quaritor.mobicontrol.messagebus;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Matches a message by its destination and, when given, its action.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({})
public @interface EventFilter {
    String value();

    String action() default "";
}
