package com.sun.javacard.crypto;

import com.sun.javacard.impl.NativeMethods;

import javacard.framework.JCSystem;
import javacard.framework.Util;
import javacard.security.CryptoException;
import javacard.security.Key;
import javacard.security.KeyBuilder;

import javacardx.crypto.Cipher;

/**
 * RSA-512 cipher that only buffers input in update. All work happens in doFinal on up to 64 bytes.
 */
public class RsaCipher extends CipherBase {

	/**
	 * One 512-bit block, cleared on deselect.
	 */
	private byte [] buffer   = JCSystem.makeTransientByteArray((short) 64, JCSystem.CLEAR_ON_DESELECT);
	private short   bufferedLength;
	private boolean encryptMode;
	private RSAPublicKeyBase 	publicKey;
	private RSAPrivateKeyBase 	privateKey;
	private boolean 			initialized;
	/* 1 when the private key is used, 2 when the public key is used */
	private byte                keyType;

	/**
	 * Creates an RSA cipher instance.
	 *
	 * @param algorithm the cipher algorithm
	 */
	public RsaCipher(byte algorithm) {
		super(algorithm);
	}

	/**
	 * Initializes the cipher with an RSA public or private key.
	 *
	 * @param theKey the key object used for the Cipher operation
	 * @param theMode one of MODE_ENCRYPT or MODE_DECRYPT 
	 * @throws CryptoException - with the following reason codes:
	 *                <UL>
	 *                <LI>CryptoException.UNINITIALIZED_KEY if <code>theKey</code> is not
	 *                initialized.
	 *                <LI>CryptoException.ILLEGAL_VALUE if <code>theKey</code> or
	 *                <code>theMode</code> is not supported, or the modulus is even.
	 *                </UL>
	 */
	@Override
	public void init(Key theKey, byte theMode) throws CryptoException {
		if (!theKey.isInitialized())
			CryptoException.throwIt(CryptoException.UNINITIALIZED_KEY);
		
		// Either key kind is accepted in either mode. keyType selects which field the later code
		// reads.
		if (theMode == Cipher.MODE_ENCRYPT && (theKey instanceof RSAPublicKeyBase)) {
			encryptMode = true;
			publicKey = (RSAPublicKeyBase) theKey;
			keyType = 2;
		} else if (theMode == Cipher.MODE_ENCRYPT && (theKey instanceof RSAPrivateKeyBase)) {
			encryptMode = true;
			privateKey = (RSAPrivateKeyBase) theKey;
			keyType = 1;
		} else if (theMode == Cipher.MODE_DECRYPT && (theKey instanceof RSAPrivateKeyBase)) {
			encryptMode = false;
			privateKey = (RSAPrivateKeyBase) theKey;
			keyType = 1;
		} else if (theMode == Cipher.MODE_DECRYPT && (theKey instanceof RSAPublicKeyBase)) {
			encryptMode = false;
			publicKey = (RSAPublicKeyBase) theKey;
			keyType = 2;
		}else {
			CryptoException.throwIt(CryptoException.ILLEGAL_VALUE);
		}

		// The last modulus byte must be odd. Bytes are signed, so 0xFD is -3, -3 % 2 is -1, and it
		// is accepted.
		if ((keyType == 1 ? 
				privateKey.modulus[(short)(privateKey.getModulusLength()-1)] :
				publicKey.modulus[(short)(publicKey.getModulusLength()-1)]) % 2 == 0)
			CryptoException.throwIt(CryptoException.ILLEGAL_VALUE);
		// Re-init discards any buffered length.
		bufferedLength = 0;
		initialized = true;
	}

	/**
	 * Algorithm specific parameters are not supported.
	 *
	 * @param theKey the key object used for the Cipher operation
	 * @param theMode one of MODE_ENCRYPT or MODE_DECRYPT.
	 * @param bArray the byte array containing algorithm specific parameters
	 * @param bOff offset within bArray where parameters begin
	 * @param bLen length of the parameters data
	 * @throws CryptoException always, with reason code CryptoException.ILLEGAL_VALUE
	 */
	@Override
	public void init(Key theKey, byte theMode, byte[] bArray, short bOff,
			short bLen) throws CryptoException {
			CryptoException.throwIt(CryptoException.ILLEGAL_VALUE);		
	}

	/**
	 * Adds the given input to the buffered data and processes all of it
	 * with the initialized key.
	 *
	 * @param inBuff the input buffer of the data to be encrypted/decrypted
	 * @param inOffset the offset into the input buffer at which the data starts
	 * @param inLength the byte length to be encrypted/decrypted
	 * @param outBuff the output buffer, may be the same as the input buffer
	 * @param outOffset the offset into the ouput buffer at which to begin 
	 *
	 * @return the number of bytes placed into outBuff
	 *
	 * @throws CryptoException with the following reason codes:
	 *                <UL>
	 *                <LI>CryptoException.INVALID_INIT if this Cipher object is not
	 *                initialized.
	 *                <LI>CryptoException.UNINITIALIZED_KEY if the key is not initialized.
	 *                <LI>CryptoException.ILLEGAL_USE if the input length is not
	 *                acceptable or the operation fails.
	 *                </UL>
	 */
	@Override
	public short doFinal(byte[] inBuff, short inOffset, short inLength,
			byte[] outBuff, short outOffset) throws CryptoException {
		// Input goes through update first, so its state and length checks apply here too.
		update(inBuff, inOffset, inLength, outBuff, outOffset);
		
		short resultLength;
		if (encryptMode) {
			// Encryption output needs a full 64-byte block.
			NativeMethods.checkArrayArgs(outBuff, outOffset, (short)64);
			if (keyType == 1) 
				resultLength = RsaEngine.encrypt(privateKey.modulus, privateKey.modulusLength, privateKey.exponent, privateKey.exponentLength, buffer, bufferedLength, outBuff, outOffset, keyType);
			else
				resultLength = RsaEngine.encrypt(publicKey.modulus, publicKey.modulusLength, publicKey.exponent, publicKey.exponentLength, buffer, bufferedLength, outBuff, outOffset, keyType);
		} else {
			// Decryption needs data. Encrypting an empty buffer is allowed.
			if (bufferedLength == 0)
				CryptoException.throwIt(CryptoException.ILLEGAL_USE);
			if (keyType == 1) 
				resultLength = RsaEngine.decrypt(privateKey.modulus, privateKey.modulusLength, privateKey.exponent, privateKey.exponentLength, buffer, outBuff, outOffset); 
			else
				resultLength = RsaEngine.decrypt(publicKey.modulus, publicKey.modulusLength, publicKey.exponent, publicKey.exponentLength, buffer, outBuff, outOffset); 
		}
		// The buffer is wiped and emptied before the result check, so a failed operation leaves no
		// data behind.
		Util.arrayFillNonAtomic(buffer, (short)0, bufferedLength, (byte)0);
		bufferedLength = 0;
		// A negative engine result means failure.
		if (resultLength < 0)
			CryptoException.throwIt(CryptoException.ILLEGAL_USE);
	
		return resultLength;
	}

	/**
	 * Buffers the input data; no output is produced until doFinal.
	 */
	@Override
	public short update(byte[] inBuff, short inOffset, short inLength,
			byte[] outBuff, short outOffset) throws CryptoException {
		if (!initialized)
			CryptoException.throwIt(CryptoException.INVALID_INIT);
		if ((keyType == 1 ?
				!privateKey.isInitialized() : !publicKey.isInitialized()))
			CryptoException.throwIt(CryptoException.UNINITIALIZED_KEY);

		NativeMethods.checkArrayArgs(inBuff, inOffset, inLength);
		// Zero length only checks outBuff and outOffset. update writes nothing there.
		NativeMethods.checkArrayArgs(outBuff, outOffset, (short)0); 
		
		if (inLength == 0)
			return 0;
		// Encryption takes at most 64 - 11 = 53 bytes in total, decryption 64. The sum is computed
		// as int, so it cannot wrap.
		if (inLength + bufferedLength > (encryptMode ? KeyBuilder.LENGTH_RSA_512/8 - 11 : KeyBuilder.LENGTH_RSA_512/8) ) {
			CryptoException.throwIt(CryptoException.ILLEGAL_USE);
		}
		Util.arrayCopy(inBuff, inOffset, buffer, bufferedLength, inLength);
		bufferedLength += inLength;
		return 0;
	}
}
