/*
 * Keeps the algorithm code passed to the constructor in a private field that no method here reads.
 */
package com.sun.javacard.crypto;

import javacard.security.RandomData;

public abstract class RandomDataBase extends RandomData
{
	private byte algorithm;
	
	public RandomDataBase(byte algorithm)
	{
		this.algorithm = algorithm;
	}
}
