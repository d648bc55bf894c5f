package com.sun.javacard.crypto;

import javacard.security.Key;

/**
 * Type and size of every key of this package.
 */
public abstract class KeyBase implements Key {
	private byte type;
	private short size;

	/**
	 * @param keyType one of the KeyBuilder.TYPE_* values
	 * @param keyLength the key length in bits
	 */
	public KeyBase(byte keyType, short keyLength) {
		// Both are set only here; nothing in this class changes them afterwards.
		type = keyType;
		size = keyLength;
	}

	/**
	 * @return the key length in bits
	 */
	public short getSize() {
		return size;
	}

	public byte getType() {
		return type;
	}
}
