/*
 * Runtime-retained class annotation read by ModulesRegistry: a module carrying it matches only
 * devices whose model is listed, and it outweighs the other filters when modules compete.
 */
package net.quaritor.mobicontrol.module;

import net.quaritor.mobicontrol.agent.DeviceModel;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * The device models a feature module serves.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface DeviceModelFilter {
    DeviceModel[] value();
}
