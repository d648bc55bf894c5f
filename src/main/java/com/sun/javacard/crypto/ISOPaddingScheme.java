/*
 * Pads a queued partial block with the marker byte followed by zeros up to blockSize, and strips
 * that padding by scanning back from the end of a decrypted block.
 */
package com.sun.javacard.crypto;

import javacard.security.CryptoException;

public class ISOPaddingScheme implements PaddingScheme
{
    public ISOPaddingScheme()
    {
	
    }

    public short blockSize = 8;
    byte marker = (byte)0x80;
    
    /**
     * For example, 5 queued bytes get padding of 3 (the marker and two zeros), and 3 is returned;
     * an empty queue gets a full 8.
     */
    public short addPadding(MessageBlockBuffer block)
    {

	short count = block.size(),paddingLength = (short)(blockSize-count);
	short paddingCount = paddingLength;

	block.append(marker);
	paddingCount--;
	
	for (short i = 0 ; i < paddingCount ; i++)
	    block.append((byte)0x00);

	return paddingLength;
    
    }


    public short removePadding(byte[] buffer)
    {
	short markerIndex = (short)(buffer.length -1);
	
	// scan backwards over zero bytes until the marker byte is found
	while((buffer[markerIndex] != marker))
	    if (buffer[markerIndex] != 0)
		CryptoException.throwIt(CryptoException.ILLEGAL_USE);
	    else
		markerIndex--;
	
	// The padding length runs from the marker to the end. A marker at index 5 of an 8-byte buffer
	// gives 3.
	return (short)(buffer.length - markerIndex);
    }
}
