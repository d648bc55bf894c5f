/*
 * Gives access to a public and private key pair and generates new values for both.
 */
package com.sun.javacard.crypto;

import javacard.security.CryptoException;
import javacard.security.PrivateKey;
import javacard.security.PublicKey;

public interface KeyPairHolder {
	PublicKey getPublicKey();
	PrivateKey getPrivateKey();
	void generateKeyPair() throws CryptoException;
}
