/*
 * Three visibility levels; ApiItem uses Public unless another is given.
 */
package net.quaritor.mobicontrol.annotation;

public enum Visibility {

    // Visible outside
    Public,

    // Vendors only
    Vendor,

    // System only
    System
}
