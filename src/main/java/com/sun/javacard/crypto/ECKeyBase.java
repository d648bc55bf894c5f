package com.sun.javacard.crypto;

import javacard.framework.Util;
import javacard.security.CryptoException;
import javacard.security.ECKey;
import javacard.security.KeyBuilder;

/**
 * Domain parameters and key value of an EC key, kept in one array that the
 * card VM's EC operations read:
 * <pre>
 * [0] bit n set: slot n present   [1] field 1 = Fp, 2 = F2m   [2..3] size in bits
 * slot n at 4 + 50*n: [length][up to 49 bytes]
 *   0 field (p, or e1 e2 e3 as shorts)  1 A  2 B  3 G (04|X|Y)  4 R  5 K (2 bytes)
 *   6 S (private key) or W (public key, 04|X|Y)
 * </pre>
 */
abstract class ECKeyBase extends KeyBase implements ECKey {
	static final byte FIELD = 0, A = 1, B = 2, G = 3, R = 4, K = 5, VALUE = 6;
	static final short SLOT = 50;

	/**
	 * 4 header bytes plus 7 slots of 50 bytes each makes 354.
	 */
	byte[] keyData = new byte[4 + 7 * SLOT];

	ECKeyBase(byte keyType, short keyLength) {
		super(keyType, keyLength);
		// Field type 1 (Fp) is used only for the two Fp key types; every other type is stored as 2
		// (F2m).
		keyData[1] = (byte)(keyType == KeyBuilder.TYPE_EC_FP_PUBLIC
				|| keyType == KeyBuilder.TYPE_EC_FP_PRIVATE ? 1 : 2);
		Util.setShort(keyData, (short)2, keyLength);
	}

	/**
	 * The length must be 1 to 49 because a slot's first byte holds it. For example, slot 3 starts
	 * at 4 + 150 = 154. Setting a slot again overwrites it and its bit stays set.
	 */
	void put(byte slot, byte[] buffer, short offset, short length) {
		if (length <= 0 || length >= SLOT)
			CryptoException.throwIt(CryptoException.ILLEGAL_VALUE);
		short at = (short)(4 + slot * SLOT);
		keyData[at] = (byte)length;
		Util.arrayCopy(buffer, offset, keyData, (short)(at + 1), length);
		keyData[0] |= (byte)(1 << slot);
	}

	/**
	 * Throws UNINITIALIZED_KEY when the slot's bit is clear. Otherwise it copies the stored
	 * length, which the buffer must have room for, and returns it.
	 */
	short take(byte slot, byte[] buffer, short offset) {
		if ((keyData[0] & (1 << slot)) == 0)
			CryptoException.throwIt(CryptoException.UNINITIALIZED_KEY);
		short at = (short)(4 + slot * SLOT);
		Util.arrayCopy(keyData, (short)(at + 1), buffer, offset, keyData[at]);
		return keyData[at];
	}

	public void setFieldFP(byte[] buffer, short offset, short length) {
		// setFieldFP works only on an Fp key and setFieldF2M only on an F2m key; any other call
		// throws ILLEGAL_VALUE.
		if (keyData[1] != 1)
			CryptoException.throwIt(CryptoException.ILLEGAL_VALUE);
		put(FIELD, buffer, offset, length);
	}

	public void setFieldF2M(short e) {
		// A single-term field is stored with e2 and e3 as 0.
		setFieldF2M(e, (short)0, (short)0);
	}

	public void setFieldF2M(short e1, short e2, short e3) {
		if (keyData[1] != 2)
			CryptoException.throwIt(CryptoException.ILLEGAL_VALUE);
		byte[] t = new byte[6];
		Util.setShort(t, (short)0, e1);
		Util.setShort(t, (short)2, e2);
		Util.setShort(t, (short)4, e3);
		put(FIELD, t, (short)0, (short)6);
	}

	public void setA(byte[] buffer, short offset, short length) {
		put(A, buffer, offset, length);
	}

	public void setB(byte[] buffer, short offset, short length) {
		put(B, buffer, offset, length);
	}

	public void setG(byte[] buffer, short offset, short length) {
		put(G, buffer, offset, length);
	}

	public void setR(byte[] buffer, short offset, short length) {
		put(R, buffer, offset, length);
	}

	public void setK(short k) {
		byte[] t = new byte[2];
		Util.setShort(t, (short)0, k);
		put(K, t, (short)0, (short)2);
	}

	public short getField(byte[] buffer, short offset) {
		return take(FIELD, buffer, offset);
	}

	public short getA(byte[] buffer, short offset) {
		return take(A, buffer, offset);
	}

	public short getB(byte[] buffer, short offset) {
		return take(B, buffer, offset);
	}

	public short getG(byte[] buffer, short offset) {
		return take(G, buffer, offset);
	}

	public short getR(byte[] buffer, short offset) {
		return take(R, buffer, offset);
	}

	public short getK() {
		byte[] t = new byte[2];
		take(K, t, (short)0);
		return Util.getShort(t, (short)0);
	}

	/**
	 * 0x7F means the bits of all seven slots are set, FIELD through VALUE. Any missing one leaves
	 * the key uninitialized.
	 */
	public boolean isInitialized() {
		return keyData[0] == 0x7F;
	}

	/**
	 * Bytes 1 to 3 (field type and size) are kept, so the key can be refilled without being
	 * rebuilt.
	 */
	public void clearKey() {
		Util.arrayFillNonAtomic(keyData, (short)4, (short)(keyData.length - 4), (byte)0);
		keyData[0] = 0;
	}
}
