/*
 * Runtime-retained class annotation that ModuleInspector reads to add an eager tag to its log
 * line.
 */
package net.quaritor.mobicontrol.module;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a module whose singletons are made when the injector is.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface EagerBinding {
    /**
     * Defaults to true, so a bare annotation counts; EagerBinding(false) logs like an unmarked
     * module.
     */
    boolean value() default true;
}
