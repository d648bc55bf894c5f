/*
 * Adds cipher-block chaining to the 8-byte DES step of DESCipherBase. chainValue holds the
 * previous ciphertext block. init copies an 8-byte IV into both initIV and chainValue, and
 * resetChain restores chainValue from initIV after each doFinal. Encryption XORs the queued block
 * with chainValue before the base step. Decryption XORs the output of the base step with
 * chainValue and then keeps the saved ciphertext as the next chaining value.
 */
package com.sun.javacard.crypto;

import com.sun.javacard.impl.NativeMethods;

import javacard.framework.JCSystem;
import javacard.framework.Util;
import javacard.security.CryptoException;
import javacard.security.Key;
import javacardx.crypto.Cipher;

public class DESCBCCipher extends DESCipherBase
{

    private byte[] chainValue = JCSystem.makeTransientByteArray((short)8,JCSystem.CLEAR_ON_DESELECT);
    /**
     * Copy of the incoming ciphertext, taken before the base step drains the queue.
     */
    private byte[] savedBlock =  JCSystem.makeTransientByteArray((short)8,JCSystem.CLEAR_ON_DESELECT);
    private byte[] initIV = JCSystem.makeTransientByteArray((short)8,JCSystem.CLEAR_ON_DESELECT);
    /**
     * Shared IV for init(Key, byte); setDefaultIV must assign it before that overload is used.
     */
    public static byte[] defaultIV;
    
    public DESCBCCipher(byte algorithm)
    {
	super(algorithm);
	
    }

 

    public void init(Key theKey, byte theMode)
	throws CryptoException
    {
	
	init(theKey,theMode,defaultIV,(short)0,(short)defaultIV.length);
    }
    

    public void init(Key theKey, byte theMode, byte[] bArray,
                     short bOff, short bLen)
	throws CryptoException
    {
	// Only an 8-byte IV is accepted, and it is copied before super.init checks the key and mode.
	if (bLen != 8)
	    CryptoException.throwIt(CryptoException.ILLEGAL_VALUE);
	Util.arrayCopy(bArray, bOff, initIV, (short)0, (short)8);
	Util.arrayCopy(bArray, bOff, chainValue, (short)0, (short)8);
	super.init(theKey, theMode);

	
    }

    protected void resetChain()
    {
	Util.arrayCopy(initIV, (short)0, chainValue, (short)0, (short)8);
    }

    protected void processBlock(MessageBlockBuffer block, byte[] outBuff, short outOffset)
    {

	if (super.mode != Cipher.MODE_ENCRYPT )
	    {
		short count = block.size();
		// The base processBlock removes the bytes from the queue, so the ciphertext is saved
		// first.
		block.copyTo(savedBlock);
		super.processBlock(block,outBuff,outOffset);
		for (short i = 0; i < 8; i++)
		    outBuff[(short)(outOffset + i)] = (byte)(outBuff[(short)(outOffset + i)]  ^ chainValue[i]);
		for (short i = 0; i < count; i++)
		    {
			chainValue[i] = savedBlock[i];  
		    }
		
	    }
	else
	    {
		block.xor(chainValue);
		super.processBlock(block,outBuff,outOffset);
		// The ciphertext just written becomes the chaining value for the next block.
		Util.arrayCopy(outBuff, outOffset, chainValue, (short)0, (short)8);
	    }
    }

    /**
     * Builds the 8-byte default IV and passes it to NativeMethods.setJCREentry with false.
     */
    public static void setDefaultIV()
    {
	defaultIV = new byte[]
	{
	       (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00,
			(byte)0x00, (byte)0x00, (byte)0x00,(byte)0x00
	    }
	    ;
	NativeMethods.setJCREentry(defaultIV,false);
    }

    

}
