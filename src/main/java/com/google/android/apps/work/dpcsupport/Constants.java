/*
 * Holds the Play Store signing certificates as Signature objects built once when the class loads;
 * callers compare a package's signatures against these fields. The debug certificate is one hex
 * string, split over several lines only for length, which the Signature(String) constructor turns
 * into bytes.
 */
package com.google.android.apps.work.dpcsupport;

import android.content.pm.Signature;

/** The Play Store's signing keys, against which a caller claiming to be the Play Store is checked. */
final class Constants {

    /** Google's release key can't be had here: this placeholder matches no signature. */
    static final Signature PLAY_STORE_RELEASE_KEY = new Signature(new byte[0]);

    /** A self-signed debug certificate made for this project (CN=Play Store debug). */
    static final Signature PLAY_STORE_DEBUG_KEY = new Signature(
            "3082018c30820133a003020102021433a569bafafefc394a16c9c794422710006035d9300a06082a8648ce3d"
            + "040302301b3119301706035504030c10506c61792053746f72652064656275673020170d3236313231353032"
            + "303035325a180f32303536313230373032303035325a301b3119301706035504030c10506c61792053746f72"
            + "652064656275673059301306072a8648ce3d020106082a8648ce3d03010703420004bb400466ec7c5e7d7116"
            + "65718f1694537d962a71ae9d3de91c5c2477acee83709cfa2d5953fb0951d4726fc9f74af2fd40b460c0982d"
            + "dd768097acfef1aa7a17a3533051301d0603551d0e0416041470a515f4fa0866e4eb33b11d7f39e1a5fb7451"
            + "83301f0603551d2304183016801470a515f4fa0866e4eb33b11d7f39e1a5fb745183300f0603551d130101ff"
            + "040530030101ff300a06082a8648ce3d040302034700304402200c10a871da63e14f254dd55b70cfa5ba13de"
            + "c4ea628c20df94351842aa5a646e02201798f32aa82ebc34f8a21b8de01ae4376e58e8f48d72e2fcab102fb2"
            + "023beeb1");

    /**
     * The constructor is private because the class holds only static fields and cannot be
     * instantiated from outside.
     */
    private Constants() {}
}
