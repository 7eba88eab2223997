/*
 * Groups several ApiItem entries under one annotation through the apis array.
 */
package net.quaritor.mobicontrol.annotation;

public @interface ApiList {

    ApiItem[] apis();
}
