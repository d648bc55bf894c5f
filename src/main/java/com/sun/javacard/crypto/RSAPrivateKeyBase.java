package com.sun.javacard.crypto;

import javacard.security.RSAPrivateKey;

/**
 * RSA private key: the modulus and the private exponent.
 */
public class RSAPrivateKeyBase extends RSAKeyBase implements RSAPrivateKey {
	/**
	 * RSAKeyBase sizes both the modulus and exponent arrays from keyLength.
	 */
	public RSAPrivateKeyBase(byte keyType, short keyLength) {
		super(keyType, keyLength);
	}
}
