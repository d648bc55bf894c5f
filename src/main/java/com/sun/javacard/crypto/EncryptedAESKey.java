package com.sun.javacard.crypto;

import javacard.security.CryptoException;

import javacardx.crypto.Cipher;
import javacardx.crypto.KeyEncryption;

/**
 * <code>EncryptedAESKey</code> is an AES key whose value may be supplied
 * encrypted and is then decrypted with the key cipher.
 *
 */

public class EncryptedAESKey extends AESKeyImpl implements KeyEncryption
{
	protected CipherBase keyCipher = null;

	/**
	 * EncryptedAESKey key constructor. Creates an instance of EncryptedAESKey
	 * key.
	 * @param keyType the key type
	 * @param keyLength the key length in bits
	 */
	public EncryptedAESKey(byte keyType, short keyLength)
	{
		super(keyType, keyLength);
	}

	/**
	 * Sets the key data to the array passed in the parameter. If a key cipher
	 * is not set, the methods behaves like the superclass method, otherwise the
	 * key value is decrypted before setting the key value.
	 * @param keyData byte array containing the key value
	 * @param kOff offset to the array from where the key data is present
	 * @throws CryptoException with the reason code ILLEGAL_VALUE if there is
	 * not enough key data or the decryption fails
	 * @return none
	 */	
	public void setKey(byte[] keyData, short kOff)
	{
		// With a key cipher set, the input is decrypted into keyBytes and the key is then set from
		// there.
		if (keyCipher != null)	
		{
			// The ciphertext length depends on the cipher. DES input is 8 bytes longer than the
			// key, e.g. 24 bytes for a 128-bit key. AES input equals the key length. Any other
			// cipher reads 64 bytes.
			short keyByteLen;

			// Cipher can be DES or AES.
			if (keyCipher instanceof DESCipherBase)
				keyByteLen = (short) (getSize() / 8 + 8);
			else if (keyCipher instanceof AESCipherBase)
				keyByteLen = (short) (getSize() / 8);
			else 
				keyByteLen = 8 * 8;
			
			// check that there is enough data in the array
			if ((short) (keyData.length - kOff) < keyByteLen)
			{
				// Too little input is reported before any decryption is attempted.
				CryptoException.throwIt(CryptoException.ILLEGAL_VALUE);
			}

			// decrypt the key data starting from the specified offset
			try
			{
				keyCipher.doFinal(keyData, kOff, keyByteLen,
						super.keyBytes, (short) 0);
			}
			catch (CryptoException e)
			{
				// Any decryption failure is reported as ILLEGAL_VALUE, and the original reason
				// code is dropped.
				CryptoException.throwIt(CryptoException.ILLEGAL_VALUE);
			}

			// set the key data to the main key buffer
			super.setKey(super.keyBytes, (short) 0);
		}
		else
		{
			super.setKey(keyData, kOff);
		}
	}

	/**
	 * Gets the key cipher.
	 * @return the key cipher, or null if none is set
	 */
	public Cipher getKeyCipher()
	{
		return keyCipher;
	}

	/**
	 * Sets the key cipher.
	 * @param keyCipher the key cipher to set for the key object
	 * @return none
	 */
	public void setKeyCipher(Cipher keyCipher)
	{
		// The cast requires a CipherBase; any other Cipher throws ClassCastException here.
		this.keyCipher = (CipherBase) keyCipher;
	}
}
