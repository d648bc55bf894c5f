/*
 * Holds a 512-bit RSA public and private key pair and generates fresh key material for it. Both
 * constructors set up scratch buffers and a secure random source. One wraps caller-supplied keys
 * of the RSA types; the other creates new 512-bit key objects. generateKeyPair reads or defaults
 * the public exponent, seeds native generation with random bytes, loads modulus and exponents into
 * both keys and zeroes the scratch buffers.
 */
package com.sun.javacard.crypto;

import javacard.framework.Util;
import javacard.security.CryptoException;
import javacard.security.KeyBuilder;
import javacard.security.KeyPair;
import javacard.security.PrivateKey;
import javacard.security.PublicKey;
import javacard.security.RandomData;

public final class RsaKeyPair implements KeyPairHolder {

	private PrivateKey privateKey;
	private PublicKey 	publicKey;
	
	private byte[] modulusBuffer;
	private byte[] exponentBuffer;
	private byte[] privateExponentBuffer;
	private byte[] seedBytes;
	private RandomData random;
	
	/**
	 * Shared by all instances and incremented by each allocateBuffers call; as a byte it wraps
	 * from 127 to -128.
	 */
	private static byte seedCounter = 0;
	
	/**
	 * Static, so every instance writes these same length fields during generateKeyPair.
	 */
	private static short publicExponentLength;
	private static short privateExponentLength;

	@Override
	public PublicKey getPublicKey() {return publicKey;}
	
	@Override
	public PrivateKey getPrivateKey() {return privateKey;}

	public RsaKeyPair(PublicKey public_key, PrivateKey private_key) throws CryptoException {
		allocateBuffers();
		// Only an RSA public key paired with an RSA private key is accepted; a wrong private type
		// gives ILLEGAL_VALUE and a wrong public type NO_SUCH_ALGORITHM.
		switch (public_key.getType()) {
		case KeyBuilder.TYPE_RSA_PUBLIC:
			if (private_key.getType()== KeyBuilder.TYPE_RSA_PRIVATE){
				publicKey = public_key;        
				privateKey = private_key;
			}
			else
				CryptoException.throwIt(CryptoException.ILLEGAL_VALUE);
			break;
		default:
			CryptoException.throwIt(CryptoException.NO_SUCH_ALGORITHM);
		}
	};

	public RsaKeyPair(byte algorithm, short keyLength) throws CryptoException {
		allocateBuffers();
		switch(algorithm) {
		case KeyPair.ALG_RSA:
			// Only 512-bit RSA is supported; any other length throws NO_SUCH_ALGORITHM.
			if (keyLength != KeyBuilder.LENGTH_RSA_512){
				CryptoException.throwIt(CryptoException.NO_SUCH_ALGORITHM);
			}
			privateKey = new RSAPrivateKeyBase(KeyBuilder.TYPE_RSA_PRIVATE, KeyBuilder.LENGTH_RSA_512);
			publicKey = new RSAPublicKeyBase(KeyBuilder.TYPE_RSA_PUBLIC, KeyBuilder.LENGTH_RSA_512);
			break;
		default:
			CryptoException.throwIt(CryptoException.NO_SUCH_ALGORITHM);
		}
	}
	
	@Override
	public final void generateKeyPair () throws CryptoException {
		byte pub_type  = publicKey.getType();
		short priv_len =  privateKey.getSize();
		byte priv_type = privateKey.getType();
		// A type mismatch and a size other than 512 bits each throw NO_SUCH_ALGORITHM from their
		// own else branch.
		if(pub_type == KeyBuilder.TYPE_RSA_PUBLIC && priv_type == KeyBuilder.TYPE_RSA_PRIVATE)
			if(priv_len == KeyBuilder.LENGTH_RSA_512){
				try {
					// If reading the exponent throws a CryptoException, the catch supplies a
					// three-byte default.
					publicExponentLength = ((RSAPublicKeyBase)publicKey).getExponent(exponentBuffer, (short)0);
				} catch (CryptoException ce) {
					// default public exponent 0x010001
					exponentBuffer[0] = 0x1;
					exponentBuffer[1] = 0x0;
					exponentBuffer[2] = 0x1;
					publicExponentLength = 0x3;
				}
	
				// Fills all 8 seed bytes with random data, replacing the counter-derived values;
				// the seed is zeroed right after the native call.
				random.generateData(seedBytes, (short)0, (short)seedBytes.length);
				// Writes a 64-byte modulus and the private exponent into the buffers and returns
				// the private exponent's length.
				privateExponentLength = SecurityNativeMethods.generateRSAKeyData(modulusBuffer, (short)64, exponentBuffer, publicExponentLength, privateExponentBuffer, seedBytes);
				Util.arrayFillNonAtomic(seedBytes, (short)0, (short)seedBytes.length, (byte)0);
	
				((RSAPublicKeyBase)publicKey).setModulus(modulusBuffer, (short)0, (short)64);
				((RSAPublicKeyBase)publicKey).setExponent(exponentBuffer, (short)0, publicExponentLength);
				((RSAPrivateKeyBase)privateKey).setModulus(modulusBuffer, (short)0, (short)64);
				((RSAPrivateKeyBase)privateKey).setExponent(privateExponentBuffer, (short)0, privateExponentLength);
				
				// The key objects now hold the values, so the scratch copies are cleared.
				Util.arrayFillNonAtomic(exponentBuffer, (short)0, (short)exponentBuffer.length, (byte)0);
				Util.arrayFillNonAtomic(modulusBuffer, (short)0, (short)modulusBuffer.length, (byte)0);
				Util.arrayFillNonAtomic(privateExponentBuffer, (short)0, (short)privateExponentBuffer.length, (byte)0);
			} else {
				/* could not generate key pair */
				CryptoException.throwIt(CryptoException.NO_SUCH_ALGORITHM);
			}
		else
			CryptoException.throwIt(CryptoException.NO_SUCH_ALGORITHM);
	}
	
	private void allocateBuffers() {
		// Each buffer holds one 512-bit value of 64 bytes.
		modulusBuffer        = new byte[KeyBuilder.LENGTH_RSA_512/8];
		exponentBuffer       = new byte[KeyBuilder.LENGTH_RSA_512/8];
		privateExponentBuffer= new byte[KeyBuilder.LENGTH_RSA_512/8];
		seedBytes            = new byte[8];
		random               = RandomData.getInstance(RandomData.ALG_SECURE_RANDOM);
		
		/* seed bytes vary per instance through a static counter */ 
		seedBytes[0]         =  (byte)(0x1 | seedCounter);
		seedBytes[1]         =  (byte)(0x2 | seedCounter);
		seedBytes[2]         =  (byte)(0x3 | seedCounter);
		seedBytes[3]         =  (byte)(0x4 | seedCounter);
		seedBytes[4]         =  (byte)(0x5 | seedCounter);
		seedBytes[5]         =  (byte)(0x6 | seedCounter);
		seedBytes[6]         =  (byte)(0x7 | seedCounter);
		seedBytes[7]         =  (byte)(0x8 | seedCounter);
		
		seedCounter++;
	}
}
