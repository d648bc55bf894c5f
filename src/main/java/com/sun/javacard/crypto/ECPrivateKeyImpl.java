package com.sun.javacard.crypto;

import javacard.security.ECPrivateKey;

/**
 * EC private key: the domain parameters and S.
 */
public class ECPrivateKeyImpl extends ECKeyBase implements ECPrivateKey {
	/** The domain parameters for key agreement: the same array as keyData. */
	byte[] domainParameters = keyData;

	/**
	 * domainParameters is the keyData array itself, not a copy, so a write through either name
	 * shows in the other.
	 */
	public ECPrivateKeyImpl(byte keyType, short keyLength) {
		super(keyType, keyLength);
	}

	/**
	 * S goes in the VALUE slot, the slot where a public key keeps W.
	 */
	public void setS(byte[] buffer, short offset, short length) {
		put(VALUE, buffer, offset, length);
	}

	public short getS(byte[] buffer, short offset) {
		return take(VALUE, buffer, offset);
	}
}
