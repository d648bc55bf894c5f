package com.sun.javacard.crypto;

import javacardx.crypto.Cipher;

/**
 * Wrapper class for Cipher, used to implement the 
 * MAC algorithm using the cipher APIs.
 *
 */
public class CipherWrapper extends MACBase
{
	public CipherWrapper(byte algorithm) 
	{	
		super(algorithm);
		// Whatever algorithm is passed, the MAC always runs on a padded DES CBC cipher.
		cipher  = new PaddedDESCipher(Cipher.ALG_DES_CBC_ISO9797_M2);

	}}
