/*
 * Computes a 32-bit CRC one bit at a time, most significant bit first, over data given through
 * update and doFinal. The running register lives in the transient checksum array, which computeCrc
 * reads and writes as two big-endian shorts. init loads its start value, and doFinal complements
 * it, copies it out and zeroes it for the next message.
 */
package com.sun.javacard.crypto;

import com.sun.javacard.impl.NativeMethods;

import javacard.framework.JCSystem;
import javacard.framework.Util;
import javacard.security.Checksum;
import javacard.security.CryptoException;

public class Crc32Checksum extends Checksum {

	/**
	 * Running CRC register of 4 bytes with the high short at offset 0; cleared on deselect and
	 * after each doFinal.
	 */
	private byte[] checksum;
	/**
	 * Read as two shorts and XORed into the shifted register whenever the register's top bit
	 * differs from the data bit.
	 */
	private final byte[] polynomial = { 0x04, (byte)0xC1, 0x1D, (byte)0xB7 }; 
	
	public Crc32Checksum() {
		checksum = JCSystem.makeTransientByteArray((short)4, JCSystem.CLEAR_ON_DESELECT);
	}

	@Override
	public byte getAlgorithm() {
		return ALG_ISO3309_CRC32;
	}

	@Override
	public void init(byte[] bArray, short bOff, short bLen) throws CryptoException {
		// Confirms 4 bytes can be read at bOff before bLen itself is checked.
		NativeMethods.checkArrayArgs(bArray, bOff, (short)4);
		if (bLen != 4)
			CryptoException.throwIt(CryptoException.ILLEGAL_VALUE);
		Util.arrayCopyNonAtomic(bArray, bOff, checksum, (short)0, bLen);
	}

	@Override
	public short doFinal(byte[] inBuff, short inOffset, short inLength,
			byte[] outBuff, short outOffset) {
		NativeMethods.checkArrayArgs(outBuff, outOffset, (short)4);
		update(inBuff, inOffset, inLength);

		// Complements every register byte to form the result; the register is then zeroed, so a
		// following message starts from 0 unless init is called.
		for(short i = 0; i < (short)4; i++)
			checksum[i] ^= 0xff;
		Util.arrayCopy(checksum, (short)0, outBuff, outOffset, (short)4);
		Util.arrayFillNonAtomic(checksum, (short)0, (short)checksum.length, (byte)0);
		return (short)4;
	}

	@Override
	public void update(byte[] inBuff, short inOffset, short inLength) {		
		NativeMethods.checkArrayArgs(inBuff, inOffset, inLength);
		computeCrc(inBuff, inOffset, inLength);
	}

 private void computeCrc(byte[] inBuf, short inOff, short inLen){
        short fcs_h =Util.getShort(checksum, (short)0);
        short fcs_l = Util.getShort(checksum, (short)2);
        short d_h,k,lfcs_h, lfcs_l;
        short poly_h = Util.getShort(polynomial,(short)0);
        short poly_l = Util.getShort(polynomial, (short)2);
        byte carry =0;
        
        
        for(short i=inOff; i < (short)(inOff+inLen); i++){
                // Places the data byte in bits 15..8, so bit 15 is the next data bit to compare
                // with the register's top bit.
                d_h = (short)(inBuf[i] << 8);
         for(k=0;k<8;k++){
          if(((fcs_h ^ d_h)& 0x8000) != 0){
           carry= 0;
           lfcs_h = shiftLeft(fcs_h);
           if((fcs_l & 0x8000) !=0)
            carry = 1;
           lfcs_l = shiftLeft(fcs_l);
           if(carry == 1)
            lfcs_h++;
           fcs_h = (short)(lfcs_h ^ poly_h);
           fcs_l = (short)(lfcs_l ^ poly_l);
          }
          else{
           carry= 0;          
           lfcs_h = shiftLeft(fcs_h) ;
           if((fcs_l & 0x8000) !=0)
            carry = 1;
           lfcs_l = shiftLeft(fcs_l);
           if(carry == 1)
            lfcs_h++;
           fcs_h = lfcs_h;
           fcs_l = lfcs_l;
          }
         d_h <<= 1;
         }         
        }
        Util.setShort(checksum, (short)2, fcs_l);
        Util.setShort(checksum, (short)0, fcs_h);
     }
 
	/**
	 * Shifts left by one and drops the top bit, as the result stays 16 bits.
	 */
	short shiftLeft(short s) {
		return (s <<= 1);
	}
}
