/*
 * Buffers AES input into 16-byte blocks and runs a chaining step, which subclasses supply, over
 * each block. init checks the key and mode and stores them in small arrays. update collects bytes
 * in buffer, and each time 16 are held finishBlock moves them through byteQueue into the
 * overridable processBlock. processBlock runs the native 128-bit AES call on inputBlock with
 * chainBlock as output. doFinal takes only input that completes whole blocks, calls update, then
 * runs clearState and then resetChain so the next message starts from the subclass IV. mode holds
 * -1 until init succeeds, and checkInput rejects any use before that.
 */
package com.sun.javacard.crypto;

import com.sun.javacard.impl.NativeMethods;

import javacard.framework.JCSystem;
import javacard.framework.Util;
import javacard.security.AESKey;
import javacard.security.CryptoException;
import javacard.security.Key;
import javacardx.crypto.Cipher;

public abstract class AESCipherBase extends CipherBase
{
    protected AESKeyImpl aesKey;
    /**
     * One-byte mode holder; -1 means not initialised. init sets -1 before its checks, so a failed
     * init leaves the cipher unusable.
     */
    protected byte[] mode ;
    /**
     * Two-byte copy of the key size in bits, written with Util.setShort and read back with
     * Util.getShort before each block.
     */
    protected byte[] keySizeBytes ;
    /**
     * Count of bytes waiting in buffer for a full block, from 0 to 15 between calls.
     */
    private byte bufferedCount[];
    /**
     * Chaining value, and also the output array of the native AES calls; subclasses seed it in
     * init and restore it in resetChain.
     */
    protected byte[] chainBlock ;
    /**
     * 16-byte block handed to the native AES call as input.
     */
    protected byte[] inputBlock ;
    private byte[] buffer;
    /**
     * Set once update has taken any input; an empty doFinal needs it true with nothing buffered.
     */
    private boolean[] hasData;
    
    /**
     * Queue through which finishBlock passes each full 16-byte block to processBlock.
     */
    protected MessageBlockBuffer byteQueue = null;

    
    
    public AESCipherBase(byte algorithm) 
    {
	super(algorithm);
        byteQueue = new MessageBlockBuffer((short)16);
	chainBlock = JCSystem.makeTransientByteArray((short)16,JCSystem.CLEAR_ON_DESELECT);
	inputBlock = JCSystem.makeTransientByteArray((short)16,JCSystem.CLEAR_ON_DESELECT);
	buffer = JCSystem.makeTransientByteArray((short)16,JCSystem.CLEAR_ON_DESELECT);
	hasData = JCSystem.makeTransientBooleanArray((short)1,JCSystem.CLEAR_ON_DESELECT);

	mode = new byte[1];
	keySizeBytes =  JCSystem.makeTransientByteArray((short)2,JCSystem.CLEAR_ON_DESELECT);
	bufferedCount = JCSystem.makeTransientByteArray((short)1,JCSystem.CLEAR_ON_DESELECT);

	Util.setShort(keySizeBytes,(short)0,(short)0);
	Util.arrayFillNonAtomic(mode,(short)0,(short)1,(byte)-1);
	bufferedCount[0] = 0;
    }

   

    

    public void init(Key theKey, byte theMode)
	throws CryptoException
    {
	Util.arrayFillNonAtomic(mode,(short)0,(short)1,(byte)-1);
	
	if (!(theKey instanceof AESKey))
	    {
		CryptoException.throwIt(CryptoException.ILLEGAL_VALUE);
	    }

	if (theMode != Cipher.MODE_ENCRYPT && theMode != Cipher.MODE_DECRYPT)
	    {
		CryptoException.throwIt(CryptoException.ILLEGAL_VALUE);
	    }
	

	aesKey = (AESKeyImpl)theKey;
	
	if (!aesKey.isInitialized())
		{
		    CryptoException.throwIt(CryptoException.UNINITIALIZED_KEY);
		}

	// Key size and mode are stored only after every check has passed, and any partial block left
	// from an earlier message is then discarded.
	Util.setShort(keySizeBytes,(short)0,aesKey.getSize());
	Util.arrayFillNonAtomic(mode,(short)0,(short)1,theMode);
	byteQueue.clear();
	bufferedCount[0] = 0;
	hasData[0] = false;
	
    }
  
    /**
     * The IV arguments are ignored here; subclasses that use an IV override this overload.
     */
    public void init(Key theKey, byte theMode, byte[] bArray,
                     short bOff, short bLen)
	throws CryptoException
    {
	init(theKey,theMode);

    }
    
	
    protected abstract void resetChain();

    /**
     * Drops buffered and queued bytes and zeroes chainBlock and buffer; doFinal must call
     * resetChain after this to refill chainBlock.
     */
    void clearState()
    {
	bufferedCount[0] = 0;
	hasData[0] = false;
	byteQueue.clear();
	Util.arrayFillNonAtomic(chainBlock,(short)0,(short)16,(byte)0);
	Util.arrayFillNonAtomic(buffer,(short)0,(short)16,(byte)0);
    }
    
  
    public short doFinal(byte[] inBuff, short inOffset,
                         short inLength, byte[] outBuff, short outOffset)
	throws CryptoException
    {

	// Byte count returned; each branch below either reassigns it or throws.
	short counter = 16;
	
	// Empty final input is accepted only after earlier updates ended on a block edge, and then 0
	// is returned.
	if (inLength == 0)
	    {
		if (!hasData[0] || bufferedCount[0] != 0)
		    CryptoException.throwIt(CryptoException.ILLEGAL_USE);
		else
		    counter =0;
	    }
	else
	    {
		// Final input plus buffered bytes must be a multiple of 16. For example, 5 buffered and 27
		// new give 32 and pass, while 5 and 20 give 25 and throw.
		if ( ((inLength+bufferedCount[0])%16 != 0))
		    {
			counter = 0;
			CryptoException.throwIt(CryptoException.ILLEGAL_USE);
		    }
		else
		    {
			if (this.mode[0] == Cipher.MODE_ENCRYPT)
			    NativeMethods.checkArrayArgs(outBuff,outOffset,(short)16);  
			else
			    NativeMethods.checkArrayArgs(outBuff,outOffset,(short)(inLength+bufferedCount[0]-16));
			
			counter = update(inBuff,inOffset,inLength,outBuff,outOffset);
		    }

	    }
	
	
	
	// update drains every full block, so bytes still queued here mean a block went unprocessed.
	if (byteQueue.size() != 0)
	    CryptoException.throwIt(CryptoException.ILLEGAL_USE);
        

	// clearState must run before resetChain, because clearState zeroes chainBlock and resetChain
	// then refills it from the IV.
	clearState();

	
	resetChain();
		return counter;
    }
    
   

    public short update(byte[] inBuff, short inOffset,
                     short inLength, byte[] outBuff, short outOffset)
	throws CryptoException
    {
	short currentOffset = inOffset,counter = 0;
	// checkInput runs before the empty-input return, so even a zero-length update fails on an
	// uninitialised cipher.
	checkInput(inBuff,inOffset,inLength);
	short test = (short)outBuff.length;
	
	
	if (inLength == 0)
	    return counter;
	
	    
	// Input that stays short of a block is only buffered.
	if ((inLength + bufferedCount[0]) < 16)
	    {
		
		while(currentOffset < inOffset+inLength)
		    {		
			buffer[bufferedCount[0]] = inBuff[currentOffset];
			
			currentOffset++;
			bufferedCount[0]++;
		    }

	    }
	
	else
	    if ((short)(inLength+bufferedCount[0]) ==  16)
		{
		    while(currentOffset < inOffset+inLength)
			{    			    
			    buffer[bufferedCount[0]] = inBuff[currentOffset];
			    
			    currentOffset++;
			    bufferedCount[0]++;
			}
			
		    finishBlock(outBuff,outOffset);
		    counter += 16;
		}
	    else
		{
		    
		    // Longer input is taken byte by byte, with a block written every 16 bytes. For
		    // example, 10 buffered and 40 new give three blocks at outOffset, +16 and +32, a
		    // counter of 48 and 2 bytes left buffered.
		    short outoff2 = outOffset;
		    while(currentOffset < (short)(inOffset+inLength))
			{    			    		    
			    buffer[bufferedCount[0]] = inBuff[currentOffset];
			    if ((short)(bufferedCount[0] + 1) == 16)
				{
				    finishBlock(outBuff,outoff2);
				    counter += 16;
				    outoff2 += 16;
				    // incremented to 0 below
				    bufferedCount[0] = -1;
				}
			    
			    currentOffset++;
			    bufferedCount[0]++;
			}
		}
	
	// Marks that input has been seen, which an empty doFinal later requires.
	hasData[0] = true;
	return counter;
	
    }

   /**
    * Copies the 16 buffered bytes into byteQueue and resets the count before processBlock, which
    * subclasses expect to drain the queue.
    */
   void finishBlock(byte[] outBuff, short outOffset)
    {
	for (short i = 0 ; i < 16 ; i++)
	    byteQueue.append(buffer[i]);
	bufferedCount[0] = 0;
	processBlock(byteQueue,outBuff,outOffset);
    }
    
    /**
     * Rejects use before a successful init (mode -1) or with a key that is no longer initialised,
     * then checks the input range.
     */
    protected void checkInput(byte[] inBuff, short inOff, short inLength)
    {

  		
	if (this.mode[0] == -1)
	    CryptoException.throwIt(CryptoException.INVALID_INIT);
	
	
	if (!aesKey.isInitialized())
		{
		    CryptoException.throwIt(CryptoException.UNINITIALIZED_KEY);
		}

	NativeMethods.checkArrayArgs(inBuff, inOff, inLength);

    }


  
    /**
     * Runs one native AES call for 128-bit keys, with inputBlock as data and chainBlock as output;
     * any other key size throws ILLEGAL_VALUE. It does not read block, so subclasses must move the
     * queued bytes into inputBlock first.
     */
    protected void processBlock(MessageBlockBuffer block, byte[] outBuff,
				short outOffset)
    {
	
	
	
	Util.setShort(keySizeBytes,(short)0,aesKey.getSize());
	
	switch(Util.getShort(keySizeBytes,(short)0))
	    {
	    case 128:
		if (this.mode[0] == Cipher.MODE_ENCRYPT)
		    {
			SecurityNativeMethods.aesCBCEncrypt(inputBlock,chainBlock,aesKey.keyBytes,(byte)0);

		    }
		else
		    {			
			SecurityNativeMethods.aesCBCDecrypt(inputBlock,chainBlock,aesKey.keyBytes,(byte)0);
		    }
		
		break;
	    default:
		CryptoException.throwIt(CryptoException.ILLEGAL_VALUE);
	    }
	
    }


}
