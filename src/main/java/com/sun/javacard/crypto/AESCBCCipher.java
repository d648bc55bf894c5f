/*
 * Adds cipher-block chaining to the 16-byte AES step of AESCipherBase. init copies a 16-byte IV
 * into both initIV and the inherited chainBlock, then lets the base class check the key and mode.
 * The base update and doFinal cut the input into blocks and call processBlock here for each one.
 * processBlock drains the queued block into inputBlock, runs the base native call and keeps
 * chainBlock as the next chaining value. After doFinal, resetChain restores chainBlock from
 * initIV. init(Key, byte) reads the static defaultIV, so setDefaultIV must have run first.
 */
package com.sun.javacard.crypto;

import com.sun.javacard.impl.NativeMethods;

import javacard.framework.JCSystem;
import javacard.framework.Util;
import javacard.security.CryptoException;
import javacard.security.Key;
import javacardx.crypto.Cipher;

public class AESCBCCipher extends AESCipherBase
{

      /**
       * Shared IV for init(Key, byte); it stays null until setDefaultIV assigns it, so that
       * overload needs setDefaultIV to have run first.
       */
      public static byte[] defaultIV;
      /**
       * Kept copy of the IV so that resetChain can restart the chain after each doFinal, while
       * chainBlock moves on block by block.
       */
      private byte[] initIV = JCSystem.makeTransientByteArray((short)16,JCSystem.CLEAR_ON_DESELECT);

      public AESCBCCipher(byte algorithm)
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
	// Only a 16-byte IV is accepted. Both copies are taken before super.init validates the key and
	// mode.
	if (bLen != 16)
	    CryptoException.throwIt(CryptoException.ILLEGAL_VALUE);
	Util.arrayCopy(bArray, bOff, initIV, (short)0, (short)16);
	Util.arrayCopy(bArray, bOff, chainBlock, (short)0, (short)16);
	super.init(theKey, theMode);

	
    }

    /**
     * Called by the base doFinal after clearState has zeroed chainBlock, so the next message
     * chains from the IV again.
     */
    protected void resetChain()
    {
	Util.arrayCopy(initIV, (short)0, chainBlock, (short)0, (short)16);
    }

    


    /**
     * Builds the 16-byte default IV and passes it to NativeMethods.setJCREentry with false; it
     * must run before any call to init(Key, byte).
     */
    public static void setDefaultIV()
    {
	defaultIV = new byte[]
        {
               (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00,
		(byte)0x00, (byte)0x00, (byte)0x00,(byte)0x00,
		(byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00,
		(byte)0x00, (byte)0x00, (byte)0x00,(byte)0x00
	    }
	    ;
	NativeMethods.setJCREentry(defaultIV,false);
    }
  
   protected void processBlock(MessageBlockBuffer block, byte[] outBuff,
			       short outOffset)
    {
	if (inputBlock == null)
	    CryptoException.throwIt(CryptoException.ILLEGAL_VALUE);
	
	if (block == null)
	    CryptoException.throwIt(CryptoException.ILLEGAL_VALUE);
	
	// The key size is reread for every block into the transient keySizeBytes, and the switch below
	// reads it back from there.
	Util.setShort(keySizeBytes,(short)0,super.aesKey.getSize());
	
	switch(Util.getShort(keySizeBytes,(short)0))
	    {
	    case 128:

		if (this.mode[0] == Cipher.MODE_ENCRYPT)
		    {
			// Encryption XORs the queued plaintext with the previous chaining value, then moves
			// the 16 bytes into inputBlock, which the native call reads. The native call writes
			// into chainBlock, so the same bytes are both the ciphertext copied to outBuff and the
			// next chaining value.
			block.xor(chainBlock);
			for (short i = 0; i < 16; i++)
			    {
				inputBlock[i] = block.removeFirst();		
			    }
			
			super.processBlock(block,outBuff,outOffset);
			Util.arrayCopyNonAtomic(chainBlock,(short)0,outBuff,outOffset,(short)16);
			block.clear();
		    }
		else
		    {
			
			// Decryption first saves the ciphertext in inputBlock; it is restored into chainBlock
			// at the end as the next chaining value.
			for (short i = 0; i < 16; i++)
			    {
				inputBlock[i] = block.removeFirst();		
			    }
	
			// The old chaining value is parked in the emptied queue because the native decrypt
			// overwrites chainBlock with the raw decrypted block.
			for (short i = 0; i < 16 ; i++)
			    block.append(chainBlock[i]);
			super.processBlock(block,outBuff,outOffset);
			// The queue now holds the old chaining value XOR the decrypted block, which is the
			// plaintext. It is drained into chainBlock only long enough to copy it to outBuff.
			block.xor(chainBlock);
			for (short i = 0; i < 16; i++)
			    {
				chainBlock[i] = block.removeFirst();		
			    }

			Util.arrayCopyNonAtomic(chainBlock,(short)0,outBuff,outOffset,(short)16);
			// the ciphertext block becomes the next chaining value
			Util.arrayCopyNonAtomic(inputBlock,(short)0,chainBlock,(short)0,(short)16);
			block.clear();
		    }
		
		
		break;
	    default:
		
	    }
	

    }
   
}
