/*
 * Stores the digest algorithm code given at construction and returns it from getAlgorithm.
 */
package com.sun.javacard.crypto;

import javacard.security.MessageDigest;

public abstract class MessageDigestBase extends MessageDigest
{
	private byte algorithm;

	public MessageDigestBase(byte algorithm)
	{
		this.algorithm = algorithm;
	}

	public byte getAlgorithm()
	{
		return this.algorithm;
	}
}
