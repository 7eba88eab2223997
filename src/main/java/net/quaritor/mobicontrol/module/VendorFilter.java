/*
 * Runtime-retained class annotation read by ModulesRegistry: the module matches only the listed
 * vendors, and this filter ranks below a model filter and above an SDK filter.
 */
package net.quaritor.mobicontrol.module;

import net.quaritor.mobicontrol.agent.Vendor;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * The vendors a feature module serves.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface VendorFilter {
    Vendor[] value();
}
