/*
 * Holds a public and a private key, either of which may be null, and hands out each key's encoded
 * bytes, giving null for a missing key.
 */
package net.quaritor.mobicontrol.certificate;

import java.security.PrivateKey;
import java.security.PublicKey;

public class KeyPairHolder {

	private final PublicKey publicKey;
	private final PrivateKey privateKey;

	public KeyPairHolder(final PublicKey publicKey, final PrivateKey privateKey) {
		this.publicKey = publicKey;
		this.privateKey = privateKey;
	}

	protected byte[] getPrivateKeyBytes() {
		return privateKey != null ? privateKey.getEncoded() : null;
	}

	protected byte[] getPublicKeyBytes() {
		return publicKey != null ? publicKey.getEncoded() : null;
	}
}
