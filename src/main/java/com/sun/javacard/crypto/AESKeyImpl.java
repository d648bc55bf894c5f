package com.sun.javacard.crypto;

import javacard.framework.JCSystem;
import javacard.framework.Util;
import javacard.security.AESKey;
import javacard.security.CryptoException;
import javacard.security.KeyBuilder;

/** 
 * Implementation of the AESKey interface
 * 
 */
 
public class AESKeyImpl extends KeyBase implements AESKey
{
	protected byte[] keyBytes = null;
	private byte[] keyInitialized;
	
	/**
	 * Storage follows the key type. The two transient types put the key bytes and the one-byte
	 * initialized flag in RAM, cleared on reset or on deselect. Any other type uses persistent
	 * arrays.
	 */
	public AESKeyImpl(byte keyType, short keyLength) 
	{
		super(keyType, keyLength);
		// getSize() is in bits, so a 128-bit key takes 16 bytes.
		short keyByteLength = (short) (getSize()/8);
		
		switch (keyType) 
		{
			case KeyBuilder.TYPE_AES_TRANSIENT_RESET:
				keyBytes = JCSystem.makeTransientByteArray(keyByteLength, JCSystem.CLEAR_ON_RESET);
				keyInitialized = JCSystem.makeTransientByteArray((short) 1, JCSystem.CLEAR_ON_RESET);
				break;
			case KeyBuilder.TYPE_AES_TRANSIENT_DESELECT:
				keyBytes = JCSystem.makeTransientByteArray(keyByteLength, JCSystem.CLEAR_ON_DESELECT);
				keyInitialized = JCSystem.makeTransientByteArray((short) 1, JCSystem.CLEAR_ON_DESELECT);
				break;
			default:
				keyBytes = new byte[keyByteLength];
				keyInitialized = new byte[1];	
		}

		// The key starts uninitialized; only setKey sets the flag to 1.
		keyInitialized[0] = (byte) 0;
	}
	
	/**
	 * Sets the key data to the array passed in the parameter. The number of
	 * bytes copied is the key size in bytes.
	 * @param keyData byte array containing key bytes
	 * @param kOff offset to the array from where key data is present
	 * @return none
	 */	
	public void setKey(byte[] keyData, short kOff) 
		throws
			CryptoException,
			NullPointerException,
			ArrayIndexOutOfBoundsException
	{
		short keyByteLength = (short) (getSize()/8);

		Util.arrayCopy(keyData, kOff, keyBytes, (short) 0, keyByteLength);
		// The flag is set after the copy, so an exception from the copy leaves the initialized
		// state as it was.
		keyInitialized[0] = (byte) 1;
	}	

	/**
	 * Returns the key data (from 0 to keyLength).
	 * @param keyData output buffer for the key value
	 * @param kOff offset into the output buffer
	 * @throws CryptoException with the reason code UNINITIALIZED_KEY if the key 
	 * value is not initialized.
	 * @return the length of the key
	 */ 
	public byte getKey(byte[] keyData, short kOff) 
		throws CryptoException
	{
		// The byte count is narrowed to a byte; a 256-bit key gives 32, which fits.
		byte keyByteLength = (byte) (getSize()/8);

		// Reading is refused before setKey has run and after clearKey.
		if (keyInitialized[0] != (byte) 1)
		{
			CryptoException.throwIt(CryptoException.UNINITIALIZED_KEY);  
		}
		Util.arrayCopy(keyBytes, (short) 0, keyData, kOff, keyByteLength);
		
		return keyByteLength;
	}	

	/**
	 * Returns the initialization status of the key.
	 * @return false if the key value is not set or it has been cleared, 
	 * otherwise true
	 */
	public boolean isInitialized()
	{
		return (keyInitialized[0] == (byte) 1);
	}

	/**
	 * Clears the key value of the object (sets it to empty).
	 * @return none
	 */
	public void clearKey()
	{
		// Clear the key buffer 
		Util.arrayFillNonAtomic(keyBytes, (short) 0, (short) keyBytes.length, (byte) 0);

		// mark the key as not initialized 
		keyInitialized[0] = (byte) 0;
	}
}
