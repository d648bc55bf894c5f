package com.sun.javacard.crypto;

import javacard.framework.Util;
import javacard.security.CryptoException;

/**
 * Modulus and exponent of an RSA key, both big-endian from index 0.
 * The exponent is the public one for a public key, the private one for a
 * private key.
 */
abstract class RSAKeyBase extends KeyBase {
	byte[] modulus;
	short modulusLength;
	byte[] exponent;
	short exponentLength;

	RSAKeyBase(byte keyType, short keyLength) {
		super(keyType, keyLength);
		// Both arrays are keyLength / 8 bytes; 1024 bits gives 128. An exponent can therefore
		// never be longer than the modulus.
		modulus = new byte[(short)(keyLength / 8)];
		exponent = new byte[(short)(keyLength / 8)];
	}

	/**
	 * @return the modulus length in bytes
	 */
	public short getModulusLength() {
		return modulusLength;
	}

	public void setModulus(byte[] buffer, short offset, short length) throws CryptoException {
		modulusLength = set(buffer, offset, length, modulus);
	}

	public void setExponent(byte[] buffer, short offset, short length) throws CryptoException {
		exponentLength = set(buffer, offset, length, exponent);
	}

	/**
	 * Throws UNINITIALIZED_KEY when no modulus is set.
	 */
	public short getModulus(byte[] buffer, short offset) {
		return get(modulus, modulusLength, buffer, offset);
	}

	/**
	 * @throws CryptoException UNINITIALIZED_KEY when no exponent is set
	 */
	public short getExponent(byte[] buffer, short offset) {
		return get(exponent, exponentLength, buffer, offset);
	}

	/**
	 * set() never stores 0, so a zero length always means the value was never set or was cleared.
	 */
	public boolean isInitialized() {
		return modulusLength != 0 && exponentLength != 0;
	}

	/**
	 * After clearing, both getters throw UNINITIALIZED_KEY until new values are set.
	 */
	public void clearKey() {
		Util.arrayFillNonAtomic(modulus, (short)0, (short)modulus.length, (byte)0);
		Util.arrayFillNonAtomic(exponent, (short)0, (short)exponent.length, (byte)0);
		modulusLength = 0;
		exponentLength = 0;
	}

	/**
	 * The length must be 1 to value.length. A shorter value is stored from index 0, and the bytes
	 * after it keep their earlier content.
	 */
	private static short set(byte[] buffer, short offset, short length, byte[] value) {
		if (length <= 0 || length > value.length)
			CryptoException.throwIt(CryptoException.ILLEGAL_VALUE);
		Util.arrayCopy(buffer, offset, value, (short)0, length);
		return length;
	}

	private static short get(byte[] value, short length, byte[] buffer, short offset) {
		if (length == 0)
			CryptoException.throwIt(CryptoException.UNINITIALIZED_KEY);
		Util.arrayCopy(value, (short)0, buffer, offset, length);
		return length;
	}
}
