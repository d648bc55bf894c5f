package com.sun.javacard.crypto;

import javacard.framework.Util;
import javacard.security.CryptoException;

import javacardx.crypto.Cipher;
import javacardx.crypto.KeyEncryption;

/**
 * <code>EncryptedRSAPrivateKey</code> is an RSA private key whose modulus and
 * exponent may be supplied encrypted and are then decrypted with the key
 * cipher. The internal buffers hold up to 72 bytes (576 bits).
 *
 */

public class EncryptedRSAPrivateKey extends RSAPrivateKeyBase
	implements KeyEncryption
{
	Cipher keyCipher = null;
	/**
	 * Fixed 72-byte buffers bound a modulus or exponent to 576 bits.
	 */
	private byte[] modulusBuffer = new byte[72];
	private byte[] exponentBuffer = new byte[72];

	/**
	 * Creates an RSA private key of the specified type and key length. 
	 * @param keyType type of the RSA private key to be created
	 * @param keyLength length (modulus length) in bits of the key
	 */
	public EncryptedRSAPrivateKey(byte keyType, short keyLength)
	{
		super(keyType, keyLength);
	}

	/**
	 * Sets the modulus byte-array value as I/O exchange buffer. The key cipher
	 * is used to decrypt the modulus before setting it.
	 * @param buffer input byte array from where modulus bytes are to be read
	 * @param offset from where data is present in the array
	 * @param length number of bytes read
	 * @throws CryptoException with the reason code ILLEGAL_VALUE if the 
	 * length is 0 or greater than 72
	 * @return none
	 */	
	public void setModulus(byte[] buffer, short offset, short length)
	{
		 // A length of 0 or above 72 is rejected before the buffer is touched.
		 if (length == (short) 0x00 || length > 72)
		 {
		   CryptoException.throwIt(CryptoException.ILLEGAL_VALUE);
		 }

		// Copy the incoming value into the modulus buffer
		Util.arrayCopy(buffer,offset, this.modulusBuffer, (short) 0, length);

		// Decrypt
		short resultLen = length;
		short resultOff = 0;
		// Without a cipher, the plain copy in modulusBuffer is used as is. With a cipher, doFinal
		// reads the caller's buffer, overwrites modulusBuffer from offset 0, and its returned
		// length replaces the input length.
		if (keyCipher != null)
			resultLen = keyCipher.doFinal(buffer, offset, length, 
				this.modulusBuffer, resultOff);

		// Set the modulus from the internal buffer
		super.setModulus(this.modulusBuffer, resultOff, resultLen);
	}

	/**
	 * Sets the exponent byte-array value as I/O exchange buffer. The key cipher
	 * is used to decrypt the exponent before setting its value.
	 * @param buffer input byte array from where exponent bytes are to be read
	 * @param offset from where data is present in the array
	 * @param length number of bytes to be read
	 * @throws CryptoException with the reason code ILLEGAL_VALUE if the 
	 * length is 0 or greater than 72
	 * @return none
	 */
	public void setExponent(byte[] buffer, short offset, short length)
	{
		 // A length of 0 or above 72 is rejected before the buffer is touched.
		 if (length == (short) 0x00 || length > 72)
		 {
		   CryptoException.throwIt(CryptoException.ILLEGAL_VALUE);
		 }

		// Copy the incoming value into the exponent buffer
		Util.arrayCopy(buffer,offset, this.exponentBuffer, (short) 0, length);

		// Decrypt
		short resultLen = length;
		short resultOff = 0;
		// Without a cipher, the plain copy is used. With a cipher, the decrypted output and its
		// returned length are used instead.
		if (keyCipher != null)
			resultLen = keyCipher.doFinal(buffer, offset, length, 
				this.exponentBuffer, resultOff);

		// Set the exponent from the internal buffer
		super.setExponent(this.exponentBuffer,resultOff, resultLen);
	}

	/**
	 * Gets the cipher used for decryption of the key bits, if any.
	 * @return the key cipher used or null if none is used.
	 */
	public Cipher getKeyCipher()
	{
		return keyCipher;
	}

	/**
	 * Sets the cipher used for decrypting the key bits. 
	 * @param keyCipher the cipher to set to the key 
	 * @return none
	 */	
	public void setKeyCipher(Cipher keyCipher)
	{
		// A null cipher makes the setters take values as plaintext.
		this.keyCipher = keyCipher;
	}
}
