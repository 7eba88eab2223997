// Stand-in for play-services-base's GoogleApiAvailability, whose AAR loads under Robolectric only
// with androidx core and fragment behind it: the version code the code reads comes from the real
// play-services-basement class it extends.
package com.google.android.gms.common;

public class GoogleApiAvailability extends GoogleApiAvailabilityLight {
}
