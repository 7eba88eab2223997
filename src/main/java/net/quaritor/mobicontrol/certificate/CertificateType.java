package net.quaritor.mobicontrol.certificate;

public enum CertificateType {
	UNKNOWN(""),
	CERT("CERT"),
	PKCS12("PKCS12");
	
	private final String identifier;

	private CertificateType(String identifier) {
		this.identifier = identifier;
	}
	
	/**
	 * This identifier is also sent as the "type" extra when an install activity is started.
	 */
	public String asString() {
		return identifier;
	}
	
	/**
	 * Create {@link CertificateType} from string representation.
	 * Case insensitive. Input string should equal to one of the values: "cert" or "pkcs12".
	 * @param source case insensitive string representation of certificate type
	 * @return type or {@link CertificateType#UNKNOWN} if string is empty or unknown
	 */
	public static CertificateType fromString(String source) {
		// Matching ignores case, e.g. "pkcs12" gives PKCS12. Null or unmatched input falls through
		// to UNKNOWN.
		for (CertificateType type : CertificateType.values()) {
			if (type.asString().equalsIgnoreCase(source)) {
				return type;
			}
		}
		return UNKNOWN;
	}

}
