/*
 * Buffers input into 8-byte blocks and runs single DES or two-key triple DES on each block through
 * native ECB calls. init checks the key type, the key size (64 or 128 bits) and the mode. update
 * fills buffer and moves each full block through byteQueue into the overridable processBlock.
 * doFinal processes what is left, applies the padding scheme held in padding, and calls resetChain
 * so the next message starts again. mode is -1 until init succeeds, and checkInput enforces this.
 */
package com.sun.javacard.crypto;

import com.sun.javacard.impl.NativeMethods;

import javacard.framework.JCSystem;
import javacard.framework.Util;
import javacard.security.CryptoException;
import javacard.security.Key;
import javacardx.crypto.Cipher;

public abstract class DESCipherBase extends CipherBase
{

    /**
     * Cipher mode, or -1 before a successful init.
     */
    protected byte mode;
    /**
     * Key size in bits from init; processBlock switches on it.
     */
    private short keySize = 0;
    private DESKeyImpl key;
    /**
     * Count of bytes waiting in buffer. update can leave a full 8 here.
     */
    private byte bufferedCount[];
    /**
     * Scratch output of each native DES call.
     */
    private byte[] outputBlock;
    private byte[] inputBlock;
    private byte[] buffer;
    /**
     * Padding scheme used by doFinal; subclasses such as PaddedDESCipher set it.
     */
    protected PaddingScheme padding; 
    protected MessageBlockBuffer byteQueue = null;

    public DESCipherBase(byte algorithm)
    {
	super(algorithm);
	
	byteQueue = new MessageBlockBuffer((short)16);
	
        outputBlock = JCSystem.makeTransientByteArray((short)8,JCSystem.CLEAR_ON_DESELECT);
	inputBlock = JCSystem.makeTransientByteArray((short)8,JCSystem.CLEAR_ON_DESELECT);
	buffer = JCSystem.makeTransientByteArray((short)8,JCSystem.CLEAR_ON_DESELECT);
	bufferedCount =  JCSystem.makeTransientByteArray((short)1,JCSystem.CLEAR_ON_DESELECT);
        mode = -1;
    }


    public void init(Key theKey, byte theMode)
	throws CryptoException
    {
	
	mode = -1;
	if (!(theKey instanceof DESKeyImpl))
	    CryptoException.throwIt(CryptoException.ILLEGAL_VALUE);
	key = (DESKeyImpl)theKey;
	if (!key.isInitialized())
	    {
		CryptoException.throwIt(CryptoException.UNINITIALIZED_KEY);
	    }
	
	keySize = theKey.getSize();
	
	// only single DES (64) and two-key triple DES (128) are supported
	if((keySize == 64) || (keySize == 128))
	    {
		
	    }
	else
	    {
		keySize = 0;
		CryptoException.throwIt(CryptoException.ILLEGAL_VALUE);
	    }

	if (theMode != Cipher.MODE_ENCRYPT && theMode != Cipher.MODE_DECRYPT)
	    CryptoException.throwIt(CryptoException.ILLEGAL_VALUE);
	
	// mode is stored last, so any failed check above leaves the cipher uninitialised.
	mode = theMode;

	byteQueue.clear();
	bufferedCount[0] = 0;
	
	}
 
   public void init(Key theKey, byte theMode, byte[] bArray,
                     short bOff, short bLen)
	throws CryptoException
   {
       init(theKey,theMode);
   }
	
    protected abstract void resetChain();
    
   public short doFinal(byte[] inBuff, short inOffset,
                         short inLength, byte[] outBuff, short outOffset)
       throws CryptoException
   {

       // Encryption checks for room for the input plus buffered bytes, rounded up to the next
       // block, with a full extra block when the total is already aligned. For example, a total of
       // 5 needs 8 and a total of 16 needs 24.
       if (mode == Cipher.MODE_ENCRYPT )
	   NativeMethods.checkArrayArgs(outBuff,outOffset,
					(short)(inLength
						+bufferedCount[0]+
						((inLength+bufferedCount[0])%8 == 0 ? 8 :
						 (8 -((inLength+bufferedCount[0])%8)))));
	else
	    {
		// Decryption needs at least one block in total. It checks for room for the total less one
		// block, since the size of the last block is known only after the padding is removed.
		if (inLength+bufferedCount[0] < 8)
		    CryptoException.throwIt(CryptoException.ILLEGAL_USE);
		NativeMethods.checkArrayArgs(outBuff,outOffset,
					     (short)(inLength
						     +bufferedCount[0]-8));
	    }


	// update writes the whole blocks it can, and its count moves the offset for the later writes.
	short counter  = update(inBuff,inOffset,inLength,outBuff,outOffset);
	short paddingLength = 0;
	
	// Bytes still buffered after update are queued for the last block.
	for (short i = 0 ; i < bufferedCount[0] ; i++)
	    byteQueue.append(buffer[i]);
	
	if (mode == Cipher.MODE_ENCRYPT)
	    {
		
		// update can leave a full 8 bytes buffered. They are encrypted first, so the padding then
		// forms a block of its own.
		if (bufferedCount[0] == 8)
		    {
			processBlock(byteQueue,outBuff,(short)(outOffset+counter));
			counter += 8;
		    }
		
		bufferedCount[0] = 0;
		// For example, 5 queued bytes get 3 bytes of padding and make one more block, while an
		// empty queue gets 8, a whole padding block.
		paddingLength = padding.addPadding(byteQueue);
		
		if (paddingLength != 0)
		    {
			processBlock(byteQueue,outBuff,(short)(outOffset+counter));
			counter += 8;
		    }
	    }
	else
	    {


		bufferedCount[0] = 0;
		// The last block is decrypted into the inputBlock scratch array, and only the bytes in
		// front of the padding are copied to outBuff. A padding length of 3 copies 5 bytes.
		processBlock(byteQueue,inputBlock,(short)0);
		paddingLength = padding.removePadding(inputBlock);
		if ((short)(8-paddingLength) > 0)
		    Util.arrayCopyNonAtomic(inputBlock,(short)0,outBuff,(short)(outOffset+counter),(short)(8-paddingLength));
		
		counter += (8-paddingLength);
	    }
	
	if (byteQueue.size() != 0) 
	    CryptoException.throwIt(CryptoException.ILLEGAL_USE);

	byteQueue.clear();
	
	resetChain();
	return counter;
   }
    
    

    /**
     * A block is processed only when at least one more input byte follows it. For example, 16 new
     * bytes with none buffered write one block and return 8, leaving 8 bytes buffered for the next
     * update or doFinal.
     */
    public short update(byte[] inBuff, short inOffset,
                     short inLength, byte[] outBuff, short outOffset)
	throws CryptoException
    {
	short currentOffset = inOffset,counter = 0;
	short remaining = inLength;
	checkInput(inBuff,inOffset,inLength);

	// The output room checked is the total less the bytes that stay buffered, and an exact
	// multiple keeps a full 8 back. For example, 16 new bytes with none buffered need 8.
	NativeMethods.checkArrayArgs(outBuff,outOffset,
				     (short)(((inLength == 0) ? 8 : inLength)
					     +bufferedCount[0]-
					     ((inLength+bufferedCount[0])%8 == 0 ?
					      8 : (inLength+bufferedCount[0])%8)));
	

	if (inLength == 0)
	    return counter;
	
	while(currentOffset < inOffset+inLength)
	    {
		
		while(bufferedCount[0] < 8)
		    {
			buffer[bufferedCount[0]++] = inBuff[currentOffset];
			remaining--;			
			if (remaining == 0)
			    return counter;
			currentOffset++;
		    }
		
		for (short i = 0 ; i < 8 ; i++)
		    byteQueue.append(buffer[i]);
		bufferedCount[0] = 0;
		processBlock(byteQueue,outBuff,outOffset);
		counter += 8;
		outOffset += 8;
	    }
	
	return counter;
    }


    /**
     * Rejects use before a successful init (mode -1) or with a key that is no longer initialised,
     * then checks the input range.
     */
    protected void checkInput(byte[] inBuff, short inOff, short inLength)
    {

	
	if (mode == -1)
	    CryptoException.throwIt(CryptoException.INVALID_INIT);
	
	if (!key.isInitialized())
		{
		
		CryptoException.throwIt(CryptoException.UNINITIALIZED_KEY);
		}

	NativeMethods.checkArrayArgs(inBuff, inOff, inLength);

    }

    /**
     * Takes 8 bytes off the queue into inputBlock, runs the native ECB DES call or calls, and
     * copies the result to outBuff at outOffset.
     */
    protected void processBlock(MessageBlockBuffer block, byte[] outBuff, short outOffset)
    {
	for (short i = 0; i <  8; i++)
	    {
		inputBlock[i] = block.removeFirst();
	    }

	switch(keySize)
	    {
	    case 64:
		if (mode == Cipher.MODE_ENCRYPT)
		    {
			SecurityNativeMethods.ecbEnc(inputBlock,outputBlock,key.keyBytes,(byte)0);
			Util.arrayCopyNonAtomic(outputBlock,(short)0,outBuff,outOffset,(short)8);
		    }
		else
		    {
			SecurityNativeMethods.ecbDec(inputBlock,outputBlock,key.keyBytes, (byte)0);
			Util.arrayCopyNonAtomic(outputBlock,(short)0,outBuff,outOffset,(short)8);
		    }
		break;
	    case 128:
		// two-key triple DES: the second key half starts at offset 8
		if (mode == Cipher.MODE_ENCRYPT)
		    {
			// Encrypts with the first key half, decrypts with the second, then encrypts with the
			// first again, copying each result back into inputBlock as the next input.
			SecurityNativeMethods.ecbEnc(inputBlock,outputBlock,key.keyBytes,(byte)0);
			Util.arrayCopyNonAtomic(outputBlock,(short)0,inputBlock,(short)0,(short)8);
			SecurityNativeMethods.ecbDec(inputBlock,outputBlock,key.keyBytes,(byte)8);
			Util.arrayCopyNonAtomic(outputBlock,(short)0,inputBlock,(short)0,(short)8);
			SecurityNativeMethods.ecbEnc(inputBlock,outputBlock,key.keyBytes,(byte)0);
			Util.arrayCopyNonAtomic(outputBlock,(short)0,outBuff,outOffset,(short)8);
		    }
		else
		    {
			// Decryption runs the same steps in reverse: decrypt with the first half, encrypt with
			// the second, decrypt with the first.
			SecurityNativeMethods.ecbDec(inputBlock,outputBlock,key.keyBytes,(byte)0);
			Util.arrayCopyNonAtomic(outputBlock,(short)0,inputBlock,(short)0,(short)8);
			SecurityNativeMethods.ecbEnc(inputBlock,outputBlock,key.keyBytes,(byte)8);
			Util.arrayCopyNonAtomic(outputBlock,(short)0,inputBlock,(short)0,(short)8);
			SecurityNativeMethods.ecbDec(inputBlock,outputBlock,key.keyBytes,(byte)0);
			Util.arrayCopyNonAtomic(outputBlock,(short)0,outBuff,outOffset,(short)8);
		    }
		break;
	    default:		    
		CryptoException.throwIt(CryptoException.ILLEGAL_VALUE);	    
	    }

	
    }
    
    
}
