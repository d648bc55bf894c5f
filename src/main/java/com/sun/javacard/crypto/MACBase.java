/*
 * Computes an 8-byte DES CBC MAC through a Cipher that the subclass provides, always running it in
 * encrypt mode and taking the last output block as the MAC. init must come first: it checks the
 * key, an 8-byte IV and the sign or verify mode, then initializes the cipher. Every later
 * operation relies on the initialized flag and mode set there. Input flows through a 24-byte
 * transient scratch buffer that receives each cipher output and is overwritten on every chunk.
 * verify reuses the same buffer to hold the freshly computed MAC.
 */
package com.sun.javacard.crypto;

import com.sun.javacard.impl.NativeMethods;

import javacard.framework.JCSystem;
import javacard.framework.Util;
import javacard.security.CryptoException;
import javacard.security.Key;
import javacard.security.Signature;

import javacardx.crypto.Cipher;

public abstract class MACBase extends SignatureBase
{
	/**
	 * Assigned by the subclass constructor. init dereferences it directly, so a subclass must set
	 * it.
	 */
	protected Cipher cipher;
	protected byte mode;
	protected boolean initialized = false;
	private byte[] buffer = null;
	
	public MACBase(byte algorithm) 
	{
		super(algorithm);
		buffer = JCSystem.makeTransientByteArray((short) 24, JCSystem.CLEAR_ON_DESELECT);
	}
	
	public void init(Key theKey, byte theMode) 	throws CryptoException
	{
		// The one-key form uses the DES CBC default IV over its full length, which has to be 8
		// bytes to pass the check below.
		init(theKey, theMode, DESCBCCipher.defaultIV, (short) 0, (short) DESCBCCipher.defaultIV.length);
	}

	public void init(Key theKey, byte theMode, byte[] bArray, short bOff, 	short bLen)
	    throws CryptoException, NullPointerException 
	{
		if (!theKey.isInitialized())
		{
			CryptoException.throwIt(CryptoException.UNINITIALIZED_KEY);
		}
	
		// DES has an 8-byte block, so an IV of any other length is refused.
		if (bLen != 8)
		{
			CryptoException.throwIt(CryptoException.ILLEGAL_VALUE);
		}

		switch (theMode) 
		{
			case Signature.MODE_SIGN:
			case Signature.MODE_VERIFY:
				mode = theMode;
				break;
			default:
				CryptoException.throwIt(CryptoException.ILLEGAL_VALUE);
		}

		// only DES keys are supported!
		if (! (theKey instanceof DESKeyImpl))
			CryptoException.throwIt(CryptoException.ILLEGAL_VALUE);
		
		// The cipher encrypts in both modes, because verify works by recomputing the MAC and
		// comparing it.
		cipher.init(theKey, Cipher.MODE_ENCRYPT, bArray, bOff, bLen);
		this.initialized = true;
	}
	
	public short getLength() throws CryptoException
	{
		cipher.update(buffer, (short) 0, (short) 0, buffer, (short) 0);
		if (!initialized) 
		{
			CryptoException.throwIt(CryptoException.INVALID_INIT);
		}
		return (short) 8;
	}
	
	public void update(byte[] inBuff, short inOff, short inLen)
			throws CryptoException 
	{
		if (!initialized)
		{
			CryptoException.throwIt(CryptoException.INVALID_INIT);
		}

		NativeMethods.checkArrayArgs(inBuff, inOff, inLen);
		
		// Input is sent in chunks of at most 24 bytes, the scratch buffer size, since every update
		// writes at offset 0. For example, 50 bytes go as 24, 24 and then 2.
		short inputLength = (short) (buffer.length); 
		
		short inOffset = inOff;
		short remaining = inLen;
		while(remaining > inputLength)
		{
			cipher.update(inBuff, inOffset, inputLength, buffer, (short)0);
			inOffset += inputLength;
			remaining -= inputLength;
		}
		cipher.update(inBuff, inOffset, remaining, buffer, (short)0);
	}
	
	public short sign(byte[] inBuff, short inOff, short inLen, byte[] sigBuff,
			short sigOff) throws CryptoException {
		if (!initialized || (mode != Signature.MODE_SIGN))
			CryptoException.throwIt(CryptoException.INVALID_INIT);
		NativeMethods.checkArrayArgs(inBuff, inOff, inLen);
		// The signature buffer must have room for the 8 MAC bytes.
		NativeMethods.checkArrayArgs(sigBuff, sigOff, (short) 8);
		return computeSignature(inBuff, inOff, inLen, sigBuff, sigOff);
	}

	public boolean verify(byte[] inBuff, short inOff, short inLen, byte[] sigBuff,
			short sigOff, short sigLen) throws CryptoException {
		if (!initialized || (mode != Signature.MODE_VERIFY))
			CryptoException.throwIt(CryptoException.INVALID_INIT);
		NativeMethods.checkArrayArgs(inBuff, inOff, inLen);
		NativeMethods.checkArrayArgs(sigBuff, sigOff, sigLen);		
		// Only an 8-byte MAC can match, so any other length returns false without computing
		// anything.
		if (sigLen != 8)
			return false;
		// computeSignature places the MAC at buffer offset 0 and returns 8, so the index
		// finalBytes - sigLen + i reduces to i.
		short finalBytes = computeSignature(inBuff, inOff, inLen, buffer, (short) 0);		
		for (short i = (short) 0; i < sigLen; i++) {
			if (buffer[(short) (finalBytes - sigLen + i)] != sigBuff[(short) (sigOff + i)])
				return false;
		}
		return true;
	}
	
	protected short computeSignature(byte[] inBuff, short inOff, short inLen,
			byte[] sigBuff, short sigOff) throws CryptoException
	{
		// Here the chunks are 24 - 16 = 8 bytes, one block each. For example, inLen 20 sends 8 and
		// 8 through update and the last 4 bytes to doFinal.
		short inputLength = (short)(buffer.length - 16);
		short inOffset = inOff;
		short remaining = inLen;
		if (inLen > inputLength)
		{
			while(remaining > inputLength)
			{
				cipher.update(inBuff, inOffset, inputLength, buffer, (short)0);
				inOffset += inputLength;
				remaining -= inputLength;
			}
		}
		short finalBytes = cipher.doFinal(inBuff, inOffset, remaining, buffer, (short)0);
		short numSigBytes = getLength();
		// The MAC is the last 8 bytes that doFinal wrote; with finalBytes 16 it starts at offset
		// 8.
		short tempSigOffset = (short)(finalBytes - numSigBytes);
		Util.arrayCopyNonAtomic(buffer, tempSigOffset, sigBuff, sigOff, numSigBytes);
		return numSigBytes;
	}
}
