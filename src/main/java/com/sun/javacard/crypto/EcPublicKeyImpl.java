/*
 * EC public key whose W is stored in the VALUE slot of ECKeyBase, the slot a private key uses for
 * S.
 */
package com.sun.javacard.crypto;

import javacard.security.ECPublicKey;

/**
 * EC public key: the domain parameters and W.
 */
public class EcPublicKeyImpl extends ECKeyBase implements ECPublicKey {
	public EcPublicKeyImpl(byte keyType, short keyLength) {
		super(keyType, keyLength);
	}

	/**
	 * W comes as 04|X|Y; put throws ILLEGAL_VALUE unless length is 1 to 49.
	 */
	public void setW(byte[] buffer, short offset, short length) {
		put(VALUE, buffer, offset, length);
	}

	public short getW(byte[] buffer, short offset) {
		return take(VALUE, buffer, offset);
	}
}
