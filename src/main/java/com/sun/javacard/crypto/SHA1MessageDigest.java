package com.sun.javacard.crypto;

import com.sun.javacard.impl.NativeMethods;

import javacard.framework.JCSystem;
import javacard.framework.Util;
import javacard.security.CryptoException;

/**
 * Implementation of the SHA-1 algorithm.
 *
 */
public class SHA1MessageDigest extends MessageDigestBase{

	// initialization of first part of process
	private boolean[] initialized;
	private MessageBlockBuffer block;
	/**
	 * setupInitialValues must run before any instance is created, because reset copies from this
	 * array.
	 */
	private static byte[] initialHashValues;
	private byte[] hashValue = JCSystem.makeTransientByteArray((short)20, 
			JCSystem.CLEAR_ON_DESELECT);
	/**
	 * The message length in bytes, kept as a short in 2 RAM bytes cleared on deselect.
	 */
	private byte[] totalLength;

	/**
	 * Creates a SHA-1 message digest object.
	 * @param  algorithm message digest algorithm
	 */
	public SHA1MessageDigest(byte algorithm) throws CryptoException{

		super(algorithm);
		initialized = JCSystem.makeTransientBooleanArray((short)1, 
				JCSystem.CLEAR_ON_DESELECT);
		
		totalLength = JCSystem.makeTransientByteArray((short)2, 
				JCSystem.CLEAR_ON_DESELECT);

		block = new MessageBlockBuffer((short)64);
		// reset leaves the object ready to accept input.
		this.reset();
	}


	/**
	 * Hashes the remaining input, pads the message and writes the 20-byte
	 * digest to the output buffer.
	 * @return the length of the digest
	 */
	public short doFinal(byte[] inBuff, short inOffset, short inLength, 
			byte[] outBuff, short outOffset){

		NativeMethods.checkArrayArgs(inBuff, inOffset, inLength);
		// The output buffer must have room for the 20-byte digest.
		NativeMethods.checkArrayArgs(outBuff, outOffset, (short) 20);

		// start from a fresh state if the digest is not initialized
		if(!initialized[0])
			this.reset();

		short length = inLength;
		short i = inOffset;

		// Each full 64-byte block is processed as soon as it fills; processBlock then empties the
		// block.
		while(length > 0){
			block.append(inBuff[i++]);
			--length;
			// when block gets to 64 its full so send to get processed
			if(64 == block.size())
				processBlock(block);
		}
		short t_len = Util.getShort(totalLength, (short)0);
		t_len+=inLength;
		Util.setShort(totalLength, (short)0, t_len);

		// With fewer than 56 bytes left, 0x80, the zero fill and the 8-byte length fit in one
		// block. E.g. 10 leftover bytes: 0x80 at index 10, zeros to 55, length in 56 to 63.
		if(block.size() < 56){
			block.append((byte)0x80);

			while(block.size() < 56){
				block.append((byte)0x00);
			}
			// the high 6 bytes of the 64-bit length are zero, as the length is kept in a short
			for (short zeroIndex = 0; zeroIndex < 6; zeroIndex++){
				block.append((byte)0x00);
			}
			// technically t_len in bits so multi by 8
			block.append((byte)((t_len << 3)>>8));
			// The bit length is written as two bytes; e.g. 100 bytes give 800 bits, 0x0320,
			// written as 0x03 then 0x20.
			block.append((byte)(t_len << 3));
			processBlock(block);
			Util.arrayCopy(hashValue, (short)0, outBuff, outOffset, (short)hashValue.length);
		}

		else{
			// With 56 or more bytes left, the padding fills this block, and the length goes into a
			// second block of zeros.
			block.append((byte) 0x80);
			short padCount = 0;
			while(block.size() < 64){
				block.append((byte)0x00);
				padCount++;
			}
			processBlock(block);
			// This copy is overwritten by the one after the second block.
			Util.arrayCopy(hashValue, (short)0, outBuff, outOffset, (short)hashValue.length);
			block.clear();

			while(block.size() < 56){
				block.append((byte)0x00);
			}
			// the high 6 bytes of the 64-bit length are zero, as the length is kept in a short
			for (short lengthIndex = 0; lengthIndex < 6; lengthIndex++){
				block.append((byte)0x00);
			}
			block.append((byte)((t_len << 3)>>8));
			block.append((byte)(t_len << 3));
			processBlock(block);
			Util.arrayCopy(hashValue, (short)0, outBuff, outOffset, (short)hashValue.length);
		}
		// The state resets after each digest, so the next input starts a new message.
		this.reset();
		return (short)hashValue.length;
	}


	/**
	 * Feeds input data to the digest.
	 */
	public void update(byte[] inBuff, short inOffset, short inLength){

		NativeMethods.checkArrayArgs(inBuff, inOffset, inLength);
		if(!initialized[0])
			this.reset();

		for (short i=0; i<inLength; ++i) {
			block.append(inBuff[(short) (inOffset+i)]);
			if(64 == block.size())
				processBlock(block);
		}

		short t_len = Util.getShort(totalLength, (short)0);
		t_len+=inLength;
		// The counter is a short, so only the low 16 bits of the byte total are kept.
		Util.setShort(totalLength, (short)0, t_len);
	}

	protected void processBlock(MessageBlockBuffer blockBuffer){
		SecurityNativeMethods.computeSHABlock(blockBuffer.buffer, 
				hashValue);
		// Clearing sets count and end to zero for the next 64 bytes.
		block.clear(); 
	}

	public byte getLength(){
		return (byte)20;
	}

	public void reset(){
		Util.arrayFillNonAtomic(totalLength,(short)0, (short) totalLength.length, (byte) 0);
		block.clear();
		Util.arrayCopyNonAtomic(initialHashValues, (short)0, hashValue, (short)0, (short)20);
		// The flag lives in RAM cleared on deselect, so after a deselect the next update or
		// doFinal restarts through reset.
		initialized[0] = true;
	}

	// for initialization of the array
	public static void setupInitialValues(){
		initialHashValues = new byte[20];
		initialHashValues[0] = (byte) 0x67;
		initialHashValues[1] = (byte) 0x45;
		initialHashValues[2] = (byte) 0x23;
		initialHashValues[3] = (byte) 0x01;

		initialHashValues[4] = (byte) 0xEF;
		initialHashValues[5] = (byte) 0xCD;
		initialHashValues[6] = (byte) 0xAB;
		initialHashValues[7] = (byte) 0x89;

		initialHashValues[8] = (byte) 0x98;
		initialHashValues[9] = (byte) 0xBA;
		initialHashValues[10] = (byte) 0xDC;
		initialHashValues[11] = (byte) 0xFE;

		initialHashValues[12] = (byte) 0x10;
		initialHashValues[13] = (byte) 0x32;
		initialHashValues[14] = (byte) 0x54;
		initialHashValues[15] = (byte) 0x76;

		initialHashValues[16] = (byte) 0xC3;
		initialHashValues[17] = (byte) 0xD2;
		initialHashValues[18] = (byte) 0xE1;
		initialHashValues[19] = (byte) 0xF0;
		NativeMethods.setJCREentry(initialHashValues, false);
	}
}
