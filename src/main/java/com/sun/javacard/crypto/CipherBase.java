/*
 * Keeps the algorithm code passed at construction so that getAlgorithm can report it for the
 * cipher subclasses.
 */
package com.sun.javacard.crypto;

import javacardx.crypto.Cipher;

public abstract class CipherBase extends Cipher
{

    private byte algorithm;
    
    public CipherBase(byte algorithm)
    {
	this.algorithm = algorithm;
    }

    
    public byte getAlgorithm()
    {
	return algorithm;
    }    
	
}
