package com.sun.javacard.crypto;

import javacard.security.RSAPublicKey;

/**
 * RSA public key: the modulus and the public exponent.
 */
public class RSAPublicKeyBase extends RSAKeyBase implements RSAPublicKey {
	/**
	 * RSAKeyBase sizes both the modulus and exponent arrays from keyLength.
	 */
	public RSAPublicKeyBase(byte keyType, short keyLength) {
		super(keyType, keyLength);
	}
}
