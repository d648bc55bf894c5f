/*
 * Signs and verifies ECDSA over a SHA-1 digest of the message. init picks the private or public
 * key by mode, checks its domain parameters natively and fixes the signature length. update feeds
 * the digest, and sign or verify finishes it into a 20-byte buffer for native signing or
 * verifying. hasData records whether any update since init or the last sign or verify added data,
 * so an empty message is refused.
 */
package com.sun.javacard.crypto;

import com.sun.javacard.impl.NativeMethods;

import javacard.framework.JCSystem;
import javacard.framework.Util;
import javacard.security.CryptoException;
import javacard.security.Key;
import javacard.security.MessageDigest;
import javacard.security.RandomData;
import javacard.security.Signature;

public class EcdsaSignature extends SignatureBase {

	private MessageDigest 		digest;
	private byte[] 				digestBuffer;
	/**
	 * A plain field, so it stays set across deselect, while the transient hasData is cleared.
	 */
	private boolean 			initialized;
	private boolean[]           hasData;
	private ECPrivateKeyImpl 	signingKey;
	private EcPublicKeyImpl 	verifyingKey;
	private byte mode;
	private short signatureLength;
	
	/**
	 * Random input for native signing; zeroed right after each use.
	 */
	private byte[] randomBytes = new byte[8];
	private RandomData random;

	public EcdsaSignature(byte algorithm) {
		super(algorithm);
		digestBuffer = JCSystem.makeTransientByteArray((short)20, JCSystem.CLEAR_ON_DESELECT);
		hasData      = JCSystem.makeTransientBooleanArray((short)1, JCSystem.CLEAR_ON_DESELECT);
		digest = MessageDigest.getInstance(MessageDigest.ALG_SHA, false);
		random = RandomData.getInstance(RandomData.ALG_SECURE_RANDOM);
	}

	@Override
	public void init(Key theKey, byte theMode) throws CryptoException {
		if (!theKey.isInitialized())
			CryptoException.throwIt(CryptoException.UNINITIALIZED_KEY);
		if (theMode == Signature.MODE_SIGN && (theKey instanceof ECPrivateKeyImpl) ) {
				mode = Signature.MODE_SIGN;
				signingKey = (ECPrivateKeyImpl) theKey;
				if (!SecurityNativeMethods.validateDomainParameters(signingKey.keyData))
					CryptoException.throwIt(CryptoException.ILLEGAL_VALUE);
				// Two values of getSize()/8 bytes each plus 8; a 192-bit key gives 2*24+8 = 56.
				signatureLength = (short)(2 * (signingKey.getSize()/8) + 8); /* 8 is the TLV size */
		} else if (theMode == Signature.MODE_VERIFY && (theKey instanceof EcPublicKeyImpl)) {
				mode = Signature.MODE_VERIFY;
				verifyingKey = (EcPublicKeyImpl) theKey;
				if (!SecurityNativeMethods.validateDomainParameters(verifyingKey.keyData))
					CryptoException.throwIt(CryptoException.ILLEGAL_VALUE);
				signatureLength = (short)(2 * (verifyingKey.getSize()/8) + 8);
		} else {
			CryptoException.throwIt(CryptoException.ILLEGAL_VALUE);
		}
		
		// Discards digest state from any earlier use so the new key starts on a fresh message.
		digest.reset();
		initialized = true;
		hasData[0]  = false;
	}

	@Override
	public void init(Key theKey, byte theMode, byte[] bArray, short bOff,
			short bLen) throws CryptoException {
			// Extra parameters are never accepted; this form always throws ILLEGAL_VALUE.
			CryptoException.throwIt(CryptoException.ILLEGAL_VALUE);		
	}

	@Override
	public short getLength() {
		if (!initialized)
			CryptoException.throwIt(CryptoException.INVALID_INIT);
		return signatureLength;
	}

	@Override
	public void update(byte[] inBuff, short inOff, short inLen)
			throws CryptoException {
		// Empty input returns before any state check, so it succeeds even before init.
		if (inLen == 0) return;

		if (!initialized)
			CryptoException.throwIt(CryptoException.INVALID_INIT);
		if ( (mode == Signature.MODE_SIGN ?
				!signingKey.isInitialized() : !verifyingKey.isInitialized()))
			CryptoException.throwIt(CryptoException.UNINITIALIZED_KEY);
		digest.update(inBuff, inOff, inLen);
		hasData[0] = true;
	}

	@Override
	public short sign(byte[] inBuff, short inOff, short inLen, byte[] sigBuff,
			short sigOff) throws CryptoException {
		short resultLength = 0;
		
		if (!initialized || mode != Signature.MODE_SIGN)
			CryptoException.throwIt(CryptoException.INVALID_INIT);

		if (!signingKey.isInitialized())
			CryptoException.throwIt(CryptoException.UNINITIALIZED_KEY);
			
		// Refuses to sign when nothing is passed now and nothing was fed through update.
		if (inLen == 0 && hasData[0] == false)
			CryptoException.throwIt(CryptoException.ILLEGAL_USE);
		
		NativeMethods.checkArrayArgs(sigBuff, sigOff, signatureLength);
			
		// MessageDigest.doFinal also resets the digest, ready for the next message.
		digest.doFinal(inBuff, inOff, inLen, digestBuffer, (short)0);
			
		random.generateData(randomBytes, (short)0, (short)8);
		resultLength = SecurityNativeMethods.ECDSASign(digestBuffer, (short)0, randomBytes, (short)8, (short)0, signingKey.keyData, sigBuff, sigOff);
		Util.arrayFillNonAtomic(randomBytes, (short)0, (short)8, (byte)0);
								
		hasData[0] = false;
		return resultLength;
	}

	@Override
	public boolean verify(byte[] inBuff, short inOff, short inLen,
			byte[] sigBuff, short sigOff, short sigLen) throws CryptoException {
		
		if (!initialized || mode != Signature.MODE_VERIFY)
			CryptoException.throwIt(CryptoException.INVALID_INIT);
		
		if (inLen == 0 && hasData[0] == false)
			CryptoException.throwIt(CryptoException.ILLEGAL_USE);

		boolean verified = false;
		if (!verifyingKey.isInitialized())
			CryptoException.throwIt(CryptoException.UNINITIALIZED_KEY);

		NativeMethods.checkArrayArgs(sigBuff, sigOff, sigLen);

		// Byte 1 of the signature must equal the length after the first two bytes, so a 56-byte
		// signature needs 54 there. A mismatch resets the digest and returns false without hashing
		// the input.
		if (!(sigBuff[(short)(sigOff + 1)] == (sigLen-2))) {
			digest.reset();
			hasData[0] = false;
			return false;
		}
			
		digest.doFinal(inBuff, inOff, inLen, digestBuffer, (short)0);
			
		verified = SecurityNativeMethods.ECDSAVerify(sigBuff, sigOff, digestBuffer, (short)0, verifyingKey.keyData);
			
		// Cleared so the next message must supply its own data.
		hasData[0] = false;
		return verified;
	}
}
