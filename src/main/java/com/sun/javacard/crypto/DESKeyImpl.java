package com.sun.javacard.crypto;

import javacard.framework.JCSystem;
import javacard.framework.Util;
import javacard.security.CryptoException;
import javacard.security.DESKey;
import javacard.security.KeyBuilder;

/**
 * Implementation of the DESKey interface
 * 
 */
 
public class DESKeyImpl extends KeyBase implements DESKey
{
	protected byte[] keyBytes = null;
	private byte[] keyInitialized;
	
	/**
	 * Storage follows the key type. The two transient types put the key bytes and the one-byte
	 * initialized flag in RAM, cleared on reset or on deselect. Any other type uses persistent
	 * arrays.
	 */
	public DESKeyImpl(byte keyType, short keyLength)
	{
		super(keyType, keyLength);
		
		// Key sizes are in bits: 64, 128 and 192 bits give 8, 16 and 24 bytes.
		short keyByteLength = (short) (getSize()/8);
		
		switch (keyType)
		{
			case KeyBuilder.TYPE_DES_TRANSIENT_RESET:
				keyBytes = JCSystem.makeTransientByteArray(keyByteLength, JCSystem.CLEAR_ON_RESET);
				keyInitialized = JCSystem.makeTransientByteArray((short) 1, JCSystem.CLEAR_ON_RESET);
				break;
			case KeyBuilder.TYPE_DES_TRANSIENT_DESELECT:
				keyBytes = JCSystem.makeTransientByteArray(keyByteLength, JCSystem.CLEAR_ON_DESELECT);
				keyInitialized = JCSystem.makeTransientByteArray((short) 1, JCSystem.CLEAR_ON_DESELECT);
				break;
			default:
				keyBytes = new byte[keyByteLength];
				keyInitialized = new byte[1];
		}
		keyInitialized[0] = (byte) 0;
	}

	/**
	 * Sets the key data to the array passed in the parameter.
	 * @param keyData byte array containing the key bytes 
	 * @param kOff offset to the array from where the key data is present
	 */ 
	public void setKey(byte[] keyData, short kOff) 
		throws
			NullPointerException,
			ArrayIndexOutOfBoundsException
	{
		// Copy the key bytes starting from kOff
		// into the internal DES key buffer
		
		short keyByteLength = (short) (getSize()/8);

		Util.arrayCopy(keyData, kOff, keyBytes, (short) 0, keyByteLength);
	
		// Set the key initialized flag to true
		keyInitialized[0] = (byte) 1;
	}	

	/**
	 * Returns the key data.
	 * @param keyData a byte array that the method will put the key data into
	 * @param kOff offset into the array where the method will start storing key
	 * data
	 */ 
	public byte getKey(byte[] keyData, short kOff) 
		throws CryptoException
	{
		// The byte count is narrowed to a byte; the largest DES key, 24 bytes, fits.
		byte keyByteLength = (byte) (getSize()/8);
		// Throw exception if keyInitialized is not set to true.
		if (keyInitialized[0] != (byte) 1)
			CryptoException.throwIt(CryptoException.UNINITIALIZED_KEY);

		// Copy the key bytes from the internal buffer to keyData
		Util.arrayCopy(keyBytes, (short) 0, keyData, kOff, keyByteLength);
		
		// return the length of the key.
		return keyByteLength;
	}	

	/**
	 * @return false if the key has been cleared or it has not been yet 
	 * initialized; true otherwise.
	 */
	public boolean isInitialized()
	{
		// Only the value 1 counts as initialized. The flag is 0 after construction, after
		// clearKey, and for transient types after the RAM is cleared.
		if (keyInitialized[0] != (byte) 1)
		{
			return false;
		}
		return true;
	}

	/**
	 * Clears the key value.
	 */
	public void clearKey()
	{
		/* Clear the key buffer */
		Util.arrayFillNonAtomic(keyBytes, (short) 0, (short) keyBytes.length, (byte) 0);

		/* mark the key as not initialized */
		keyInitialized[0] = (byte) 0;
	}
}
