/*
 * Pairs each IKE identity type with its integer code and converts codes back to identities.
 */
package net.quaritor.mobicontrol.vpn;

public enum IkeIdentity {
    Automatic(0),
    IpAddress(1),
    Fqdn(2),
    Email(3),
    KeyIdentifier(5);

    private final int value;

    IkeIdentity(final int value) {
        this.value = value;
    }

    public int asInteger() {
        return value;
    }

    public static IkeIdentity fromInteger(final int intValue) {
        for(IkeIdentity identity : IkeIdentity.values()) {
            if(identity.value == intValue) {
                return identity;
            }
        }

        // Codes 0 to 3 and 5 match, so 4 or any other code ends here with an exception rather than
        // a null result.
        throw new IllegalStateException(String.format("Invalid value %d for IkeIdentity", intValue));
    }
}
