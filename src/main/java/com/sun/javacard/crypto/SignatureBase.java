/*
 * Keeps the algorithm code passed at construction so that getAlgorithm can report it for the
 * signature subclasses.
 */
package com.sun.javacard.crypto;

import javacard.security.Signature;

public abstract class SignatureBase extends Signature
{

    private byte algorithm;
    
    public SignatureBase(byte algorithm)
    {
	this.algorithm = algorithm;
    }
    
    
    public byte getAlgorithm()
    {
	return algorithm;
    }

     
}
