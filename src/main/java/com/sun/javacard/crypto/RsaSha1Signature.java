/*
 * Signs and verifies with RSA over a SHA-1 digest of the message. init binds a private key for
 * signing or a public key for verifying, and rejects an even modulus. update feeds the digest, and
 * sign or verify finishes it into a 20-byte buffer that RsaEngine uses with the key's modulus and
 * exponent. The digest is reset on every init and after each sign or verify.
 */
package com.sun.javacard.crypto;

import com.sun.javacard.impl.NativeMethods;

import javacard.framework.JCSystem;
import javacard.security.CryptoException;
import javacard.security.Key;
import javacard.security.MessageDigest;
import javacard.security.Signature;

public class RsaSha1Signature extends SignatureBase {

	private MessageDigest 		digest;
	/**
	 * Receives the 20-byte SHA-1 result; transient, so cleared on deselect.
	 */
	private byte[] 				digestBuffer = JCSystem.makeTransientByteArray((short)20, JCSystem.CLEAR_ON_DESELECT);
	private boolean 			initialized;
	private RSAPrivateKeyBase 	privateKey;
	private RSAPublicKeyBase 	publicKey;
	/**
	 * Selects which key field the other methods read; only the key set by the last init applies.
	 */
	private byte mode;

	public RsaSha1Signature(byte algorithm) {
		super(algorithm);
		digest = MessageDigest.getInstance(MessageDigest.ALG_SHA, false);
	}

	@Override
	public void init(Key theKey, byte theMode) throws CryptoException {
		if (theMode == Signature.MODE_SIGN && (theKey instanceof RSAPrivateKeyBase) ) {
				mode = Signature.MODE_SIGN;
				privateKey = (RSAPrivateKeyBase) theKey;
		} else if (theMode == Signature.MODE_VERIFY && (theKey instanceof RSAPublicKeyBase)) {
				mode = Signature.MODE_VERIFY;
				publicKey = (RSAPublicKeyBase) theKey;
		} else {
			CryptoException.throwIt(CryptoException.ILLEGAL_VALUE);
		}
		
		// The last modulus byte must be odd. (byte)0xC5 is -59, and -59 % 2 is -1, so it passes.
		// (byte)0xC4 is -60, which gives 0 and throws ILLEGAL_VALUE.
		if ((mode == Signature.MODE_SIGN ? 
				privateKey.modulus[(short)(privateKey.getModulusLength()-1)] :
				publicKey.modulus[(short)(publicKey.getModulusLength()-1)]) % 2 == 0)
			CryptoException.throwIt(CryptoException.ILLEGAL_VALUE);

		digest.reset();
		initialized = true;
	}

	@Override
	public void init(Key theKey, byte theMode, byte[] bArray, short bOff,
			short bLen) throws CryptoException {
			CryptoException.throwIt(CryptoException.ILLEGAL_VALUE);		
	}

	@Override
	public short getLength() {
		if (!initialized)
			CryptoException.throwIt(CryptoException.INVALID_INIT);
		// The signature is as long as the modulus, for example 64 bytes for a 512-bit key.
		return (mode == Signature.MODE_SIGN ? privateKey.modulusLength : publicKey.modulusLength);
	}

	@Override
	public void update(byte[] inBuff, short inOff, short inLen)
			throws CryptoException {
		// Empty input returns before any state check.
		if (inLen == 0) return;

		if (!initialized)
			CryptoException.throwIt(CryptoException.INVALID_INIT);
		if ( (mode == Signature.MODE_SIGN ?
				!privateKey.isInitialized() : !publicKey.isInitialized()))
			CryptoException.throwIt(CryptoException.UNINITIALIZED_KEY);
		digest.update(inBuff, inOff, inLen);
	}

	@Override
	public short sign(byte[] inBuff, short inOff, short inLen, byte[] sigBuff,
			short sigOff) throws CryptoException {
		short resultLength = 0;
		if (!initialized)
			CryptoException.throwIt(CryptoException.INVALID_INIT);
		// A key bound for verification cannot sign; that case throws INVALID_INIT.
		if (mode == Signature.MODE_SIGN) {
			if (!privateKey.isInitialized())
				CryptoException.throwIt(CryptoException.UNINITIALIZED_KEY);
			// The output must have room for a full modulus-length signature before the digest is
			// finished.
			NativeMethods.checkArrayArgs(sigBuff, sigOff, privateKey.modulusLength);
			
			digest.doFinal(inBuff, inOff, inLen, digestBuffer, (short)0);
			
			resultLength = RsaEngine.sign(privateKey.modulus, privateKey.modulusLength, privateKey.exponent, privateKey.exponentLength, digestBuffer, sigBuff, sigOff);
									
		} else {
			CryptoException.throwIt(CryptoException.INVALID_INIT);
		}
		// Resets after the operation so the next message starts empty.
		digest.reset();
		return resultLength;
	}

	@Override
	public boolean verify(byte[] inBuff, short inOff, short inLen,
			byte[] sigBuff, short sigOff, short sigLen) throws CryptoException {
		if (!initialized)
			CryptoException.throwIt(CryptoException.INVALID_INIT);
		boolean verified = false;
		if (mode == Signature.MODE_VERIFY) {
			if (!publicKey.isInitialized())
				CryptoException.throwIt(CryptoException.UNINITIALIZED_KEY);

			// Checks only that the given signature bytes lie inside sigBuff; their length is
			// passed on to RsaEngine.verify unchanged.
			NativeMethods.checkArrayArgs(sigBuff, sigOff, sigLen);
			
			digest.doFinal(inBuff, inOff, inLen, digestBuffer, (short)0);
			
			verified = RsaEngine.verify(publicKey.modulus, publicKey.modulusLength, publicKey.exponent, publicKey.exponentLength, digestBuffer, sigBuff, sigOff, sigLen);
										
		} else {
			CryptoException.throwIt(CryptoException.INVALID_INIT);
		}
		digest.reset();
		return verified;
	}
}
