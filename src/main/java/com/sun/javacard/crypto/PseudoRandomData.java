package com.sun.javacard.crypto;

import com.sun.javacard.impl.NativeMethods;

import javacard.framework.Util;
import javacard.security.CryptoException;

/**
 * <code>PseudoRandomData</code> class implements pseudo random data generator.
 *
 */
public class PseudoRandomData extends RandomDataBase {
	/**
	 * initDefaultSeed must run before any instance is created, or the constructor throws
	 * NullPointerException.
	 */
	static byte[] defaultSeed;
	private byte[] seed = new byte[8];
	
	/**
	 * Creates and initializes a PseudoRandomData object of the specified type.
	 * @param algorithm type of the random data generator
	 */
	public PseudoRandomData(byte algorithm) {
		
		super(algorithm);
		for (short i=0; i< 8; ++i) {
			seed[i] = defaultSeed[i];
		}
	}

	/**
	 * Generates random data bytes and return them in the buffer.
	 * @param buffer output buffer for the random data
	 * @param offset offset into the output buffer
	 * @param length number of random bytes
	 * @throws CryptoException with the reason code ILLEGAL_VALUE if the 
	 * length of the random bytes is 0
	 * @return none
	 */	
	public void generateData(byte[] buffer, short offset, short length) {
		
		NativeMethods.checkArrayArgs(buffer, offset, length);
		if (length == (short) 0x00)
			 CryptoException.throwIt(CryptoException.ILLEGAL_VALUE);
		// The native generator always reads the full 8-byte seed.
		SecurityNativeMethods.generateRandomData(buffer, offset, length, seed, (short)0, (short) 8);
	}

	/**
	 * Sets the seed of the pseudo random number generator. After call to this
	 * method, the random data generator will be in seeded state.
	 * @param buffer input buffer for seed
	 * @param offset offset into the input buffer
	 * @param length number of seed bytes; a length of 0 leaves the seed
	 * unchanged and only the first 8 bytes of a longer seed are used
	 * @return none
	 */
	public void setSeed(byte[] buffer, short offset, short length) {
		
		NativeMethods.checkArrayArgs(buffer, offset, length);
		if (length == (short) 0x00)
			return;

		if(length >= 8)
			Util.arrayCopyNonAtomic(buffer, offset, seed, (short)0, (short) 8);
		else{
			// a short seed is right-aligned and preceded by default seed bytes
			Util.arrayCopyNonAtomic(buffer, offset, seed, (short)(8-length), length);
			// A short seed keeps the tail. E.g. 3 seed bytes land at positions 5 to 7, and default
			// seed bytes fill positions 0 to 4.
			Util.arrayCopyNonAtomic(defaultSeed, (short)0, seed, (short)0, (short)(8-length));
		}
	}
	
	public static void initDefaultSeed() {
		defaultSeed = new byte[8];
		defaultSeed[0] = (byte) 0x67;
		defaultSeed[1] = (byte) 0x45;
		defaultSeed[2] = (byte) 0x23;
		defaultSeed[3] = (byte) 0x01;

		defaultSeed[4] = (byte) 0xEF;
		defaultSeed[5] = (byte) 0xCD;
		defaultSeed[6] = (byte) 0xAB;
		defaultSeed[7] = (byte) 0x89;
		NativeMethods.setJCREentry(defaultSeed, false);
	}

}
