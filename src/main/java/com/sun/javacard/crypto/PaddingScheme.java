/*
 * Contract used by doFinal: addPadding appends padding to a queued block and returns its length,
 * and removePadding returns the padding length found in a block.
 */
package com.sun.javacard.crypto;

public interface PaddingScheme
{
    public short addPadding(MessageBlockBuffer block);
    public short removePadding(byte[] buffer);
}
