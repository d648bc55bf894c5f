/*
 * DES cipher with cipher-block chaining whose doFinal pads using ISOPaddingScheme.
 */
package com.sun.javacard.crypto;

public class PaddedDESCipher extends DESCBCCipher
{

    public PaddedDESCipher(byte algorithm)
    {
	super(algorithm);
	padding = new ISOPaddingScheme();
    }
}
