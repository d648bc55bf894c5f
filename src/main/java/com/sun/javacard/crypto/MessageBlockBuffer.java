/*
 * Holds a fixed-size byte block that behaves like a queue. Bytes are appended at end and the
 * oldest one is taken out with removeFirst. xor and copyTo act on the first count bytes. The
 * buffer and both counters sit in CLEAR_ON_DESELECT transient memory, so the block reads as empty
 * again after deselect.
 */
package com.sun.javacard.crypto;

import javacard.framework.JCSystem;
import javacard.framework.Util;
import javacard.security.CryptoException;

public class MessageBlockBuffer {
	
	protected byte[] buffer = null;
	/**
	 * count and end are shorts stored in 2-byte arrays. Every method changes both together, so
	 * they always hold the same value.
	 */
	protected byte[] count;
	protected byte[] end;
	
	public MessageBlockBuffer(short size) {
		buffer = JCSystem.makeTransientByteArray(size, JCSystem.CLEAR_ON_DESELECT); 
		count = JCSystem.makeTransientByteArray((short) 2, JCSystem.CLEAR_ON_DESELECT); 
		end = JCSystem.makeTransientByteArray((short) 2, JCSystem.CLEAR_ON_DESELECT); 
	}
	
	public void append(byte value) {
		
		short t_end = Util.getShort(end, (short) 0);
		// There is no capacity check: appending to a full buffer throws
		// ArrayIndexOutOfBoundsException before either counter changes.
		buffer[t_end] = value;
		t_end++;
		Util.setShort(end, (short) 0, t_end);
		short t_count = Util.getShort(count, (short) 0);
		t_count++;
		Util.setShort(count, (short) 0, t_count);
	}
	
	public byte removeFirst() throws CryptoException {
		
		short t_count = Util.getShort(count, (short) 0);
		if (t_count == 0)
			CryptoException.throwIt(CryptoException.ILLEGAL_USE);
		byte first = buffer[0];
		// Shifts the remaining bytes one place left, so each removal costs count - 1 copies. With
		// count 3, bytes 1 and 2 move to positions 0 and 1.
		for (short i=0; i< t_count - 1; ++i) {
			buffer[i] = buffer[(short) (i+1)];
		}
		t_count--;
		Util.setShort(count, (short) 0, t_count);
		short t_end = Util.getShort(end, (short) 0);
		t_end--;		
		Util.setShort(end, (short) 0, t_end);
		return first;		
	}
	
	public void copyTo(byte[] out) {
		
		short t_count = Util.getShort(count, (short) 0);
		for (short i=0; i<t_count; ++i) {
			out[i] = buffer[i];
		}		
	}

	public short size() {
		
		return Util.getShort(count, (short)0);
	}
	
	public void clear() { 
		
		for (short i=0; i<buffer.length; ++i) {
			buffer[i] = 0;
		}
		Util.setShort(count, (short) 0, (short) 0);
		Util.setShort(end, (short) 0, (short) 0);
	}
	
	public void xor(byte[] vec) throws CryptoException {
		
		// vec must be exactly count bytes long, otherwise ILLEGAL_VALUE is thrown.
		if (vec.length != Util.getShort(count, (short)0)) 
			CryptoException.throwIt(CryptoException.ILLEGAL_VALUE);
		for (short i=0; i<vec.length; ++i) 
			buffer[i] ^= vec[i];
	}
}
