/*
 * Runtime-retained class annotation. ModulesRegistry groups competing modules under its value and
 * passes that value to ProcessorSettings, so every registered module must carry it.
 */
package net.quaritor.mobicontrol.module;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * The feature a module serves; the registry installs one module per feature name.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface FeatureModule {
    String value();
}
