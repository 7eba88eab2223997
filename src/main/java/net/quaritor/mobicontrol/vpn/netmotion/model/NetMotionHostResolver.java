/*
 * Parses a server address into a URI so that its host can be read from the authority part.
 */
package net.quaritor.mobicontrol.vpn.netmotion.model;

import java.net.URI;

/**
 * Reads a server address ("host", "host:port" or a URL) as a URI, whose host it names.
 */
public class NetMotionHostResolver {
    public URI resolve(final String address) {
        // Without the leading "//", "host:8080" parses as scheme "host" with no host at all, while
        // "//host:8080" gives host "host" and port 8080; a malformed address makes URI.create
        // throw IllegalArgumentException.
        return URI.create(address.contains("://") ? address : "//" + address);
    }
}
