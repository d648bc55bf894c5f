/*
 * Computes a 16-byte AES CBC-MAC over data fed in pieces, by running an AES-CBC cipher without
 * padding and keeping only its last output block. update and the final sign or verify call push
 * input through processBlocks. processBlocks gathers bytes into a 16-byte pending block and hands
 * each full block to the cipher, writing every output into the same blockBuffer slot. doFinalBlock
 * requires the total length to end on a block boundary, drains the last block and copies
 * blockBuffer out as the MAC. init must come first; the pending state and the init flag are
 * transient and cleared on deselect.
 */
package com.sun.javacard.crypto;

import com.sun.javacard.impl.NativeMethods;

import javacard.framework.JCSystem;
import javacard.framework.Util;
import javacard.security.AESKey;
import javacard.security.CryptoException;
import javacard.security.Key;
import javacard.security.KeyBuilder;
import javacard.security.Signature;

import javacardx.crypto.Cipher;

public class AesCbcMac extends SignatureBase {

	/**
	 * Chaining between blocks happens inside this cipher, so blocks must reach it in message
	 * order.
	 */
	protected Cipher cipher;
	/**
	 * Holds the mode passed to init, MODE_SIGN or MODE_VERIFY; being a persistent array, it
	 * survives deselect while initialized does not.
	 */
	protected byte[] direction;
	protected boolean[] initialized;
	boolean 	usesDefaultKey = false;
	
	private byte[] blockBuffer    = null;
	private byte[] pendingBlock   = null;
	/**
	 * Count of bytes waiting in pendingBlock, 0 to 15 between calls; together they carry an
	 * incomplete block from one call to the next.
	 */
	private byte[] pendingLength;

	public AesCbcMac(byte algorithm) {
		super(algorithm);
		
		blockBuffer  = JCSystem.makeTransientByteArray((short)16, JCSystem.CLEAR_ON_DESELECT);
		pendingBlock = JCSystem.makeTransientByteArray((short)16, JCSystem.CLEAR_ON_DESELECT);
		cipher = new AESCBCCipher(Cipher.ALG_AES_BLOCK_128_CBC_NOPAD);
		initialized = JCSystem.makeTransientBooleanArray((short)1, JCSystem.CLEAR_ON_DESELECT);
		direction = new byte[1];
		pendingLength = JCSystem.makeTransientByteArray((short)1, JCSystem.CLEAR_ON_DESELECT);
		pendingLength[0] = 0x0;
	}

	@Override
	public void init(Key theKey, byte theMode) throws CryptoException {	
		init(theKey, theMode, AESCBCCipher.defaultIV, (short)0, (short)AESCBCCipher.defaultIV.length);
	}

	@Override
	public void init(Key theKey, byte theMode, byte[] bArray, short bOff,
			short bLen) throws CryptoException {
		if (!theKey.isInitialized())
			CryptoException.throwIt(CryptoException.UNINITIALIZED_KEY);

		// The IV must be exactly one AES block; the two-argument init passes
		// AESCBCCipher.defaultIV with its full length.
		if (bLen != 16)
			CryptoException.throwIt(CryptoException.ILLEGAL_VALUE);
		
		switch (theMode) {
		case Signature.MODE_SIGN :
			Util.arrayFillNonAtomic(direction, (short)0, (short)1, theMode);
			break;
		case Signature.MODE_VERIFY :
			Util.arrayFillNonAtomic(direction, (short)0, (short)1, theMode);
			break;
		default :
			CryptoException.throwIt(CryptoException.ILLEGAL_VALUE);	
		}
				
		if (!(theKey instanceof AESKey))
			CryptoException.throwIt(CryptoException.ILLEGAL_VALUE);
		
		/* CBC-MAC always runs the cipher in encrypt mode */
		cipher.init(theKey, Cipher.MODE_ENCRYPT, bArray, bOff, bLen);

		initialized[0] = true;
		
		if(theKey.getType() == KeyBuilder.TYPE_AES) {
			usesDefaultKey = true;
		} else {
			usesDefaultKey = false;
		}
	}

	@Override
	public short getLength() throws CryptoException {
		/* zero-length cipher update before the initialization check */
		cipher.update(blockBuffer, (short)0, (short)0, blockBuffer, (short)0);
		
		if (!initialized[0])
			CryptoException.throwIt(CryptoException.INVALID_INIT);
		return (short)16;
	}

	@Override
	public void update(byte[] inBuff, short inOff, short inLen)
			throws CryptoException {
		if ( !(initialized[0] || usesDefaultKey))
			CryptoException.throwIt(CryptoException.INVALID_INIT);

		NativeMethods.checkArrayArgs(inBuff, inOff, inLen);
			
		// Zero-length input changes nothing, so the pending block is left as it is.
		if (inLen == 0)
			return;
		
		processBlocks(inBuff, inOff, inLen, blockBuffer, (short)0);
	}

	@Override
	public short sign(byte[] inBuff, short inOff, short inLen, byte[] sigBuff,
			short sigOff) throws CryptoException {
		if (direction[0] != Signature.MODE_SIGN)
			CryptoException.throwIt(CryptoException.INVALID_INIT);
		
		if (!(initialized[0] || usesDefaultKey))
			CryptoException.throwIt(CryptoException.INVALID_INIT);
		
		NativeMethods.checkArrayArgs(inBuff, inOff, inLen);
		// The output must have room for the full 16-byte MAC before any input is consumed.
		NativeMethods.checkArrayArgs(sigBuff, sigOff, (short)16);
		
		return doFinalBlock(inBuff, inOff, inLen, sigBuff, sigOff);
	}

	@Override
	public boolean verify(byte[] inBuff, short inOff, short inLen,
			byte[] sigBuff, short sigOff, short sigLen) throws CryptoException {
		if (direction[0] != Signature.MODE_VERIFY)
			CryptoException.throwIt(CryptoException.INVALID_INIT);
		
		if (!(initialized[0] || usesDefaultKey))
			CryptoException.throwIt(CryptoException.INVALID_INIT);
			
		// A signature of the wrong length fails before any input is processed, so bytes pending
		// from earlier update calls stay buffered.
		if (sigLen != 16)
			return false;
			
		NativeMethods.checkArrayArgs(inBuff, inOff, inLen);
		NativeMethods.checkArrayArgs(sigBuff, sigOff, sigLen);

		
		// The computed MAC lands in blockBuffer and is then compared byte by byte with the given
		// one.
		doFinalBlock(inBuff, inOff, inLen, blockBuffer, (short)0);

		if (Util.arrayCompare(blockBuffer, (short)0, sigBuff, sigOff, sigLen) != 0)
					return false;
			
		return true;
	}

	protected short doFinalBlock(byte[] inBuff, short inOff, short inLen,
			byte[] sigBuff, short sigOff) throws CryptoException {
		// Buffered bytes plus this input must form whole blocks, since the cipher does no padding:
		// 5 pending plus 11 new is 16 and passes, while 5 plus 10 is 15 and throws ILLEGAL_USE.
		if ((short)(inLen + pendingLength[0]) % 16 != 0)
			CryptoException.throwIt(CryptoException.ILLEGAL_USE);
		
		processBlocks(inBuff, inOff, inLen, blockBuffer, (short)0);

		// A zero-length doFinal closes the cipher operation; blockBuffer already holds the output
		// of the last block fed through update.
		cipher.doFinal(inBuff,inOff,(short)0,blockBuffer,(short)0);
			
		// Reset so the next message starts with an empty pending block.
		pendingLength[0] = 0x0;
		
		/* copy the MAC to the output */
		Util.arrayCopyNonAtomic(blockBuffer, (short)0, sigBuff, sigOff, (short)16);

		return (short)16;
	}
	
	/**
	 * Returns the byte count from the last cipher.update call, or 0 when no block was completed.
	 */
	protected short processBlocks(byte[] inBuff, short inOff, short inLen,
			byte[] sigBuff, short sigOff) throws CryptoException {
		short blockSize = 16;
		
		short result = 0;
		
		short track = pendingLength[0];
		short total = (short)(inLen + track);
		
		short ino = inOff;
		if (total < blockSize) {
			/* Just fill pending block and return */
			while (track < total) {
				pendingBlock[track++] = inBuff[ino++];
			}
			pendingLength[0] = (byte)track;
			return 0;
		} else if (total == blockSize) {
			/* exactly one full block */
			while (track < total) {
				pendingBlock[track++] = inBuff[ino++];
			}
			result = cipher.update(pendingBlock, (short)0, blockSize, sigBuff, sigOff);
			pendingLength[0] = 0x0;
			return result;
		}
		/* more than one block: feed full blocks, keep the rest pending */
		
		// sigOff never changes in this transformation

		while (ino < (short)(inOff + inLen)) {
			// Example: with 10 pending and 30 new bytes the total is 40. The first pass copies 6
			// bytes to complete a block and encrypts it, and the second copies 16 and encrypts
			// them. The third copies the last 8, leaving pendingLength at 8.
			while (track < blockSize && (short)(inOff + inLen) > ino) {
				pendingBlock[track++] = inBuff[ino++];
			}
			// Recorded before the full-block check, so a trailing partial block stays counted when
			// the loop ends.
			pendingLength[0] = (byte)track;
			if (track == blockSize) {		/* got a full block? */
				// Every block's output overwrites blockBuffer at the same offset, so only the most
				// recent chained block is kept.
				result = cipher.update(pendingBlock, (short)0, blockSize, sigBuff, sigOff); 
				pendingLength[0] = 0;
				track = 0;
			}
		}
		return result;
	}
}
