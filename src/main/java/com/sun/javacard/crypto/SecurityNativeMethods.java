/*
 * Declares static native entry points for the crypto classes. The bodies lie outside Java, so
 * callers pass plain byte arrays with separate offset (shift) and length arguments. In the files
 * here, DESCipherBase uses ecbEnc and ecbDec, and AESCipherBase uses aesCBCEncrypt and
 * aesCBCDecrypt, always with fixed-size transient arrays.
 */
package com.sun.javacard.crypto;

import javacard.security.CryptoException;

//This is the native methods class for all crypto implementations

public class SecurityNativeMethods
{
  

    public native static void computeSHABlock(
                                       byte[] block,
                                       byte[] hashValue
                                       );
    
    public native static void generateRandomData(
                                      byte[] output,
				      short output_shift,
				      short outLen,
				      byte[] seedBuffer,
				      short seed_shift,
				      short seedLen
				      ); 
   

    /**
     * Returns a short and writes into output starting at out_shift; the data and random buffers
     * each carry their own offset.
     */
    public native static short ECDSASign(
				   byte[] data,
				   short data_shift,
				   byte[] random,
				   short randomLen,
				   short random_shift,
				   byte[] keyData,
				   byte[] output,
				   short out_shift
				   );

    public native static boolean ECDSAVerify(
					   byte[] sig,
					   short sig_shift,
					   byte[] digest,
					   short digest_shift,
					   byte[] keyData
					   );

    public native static boolean setECDomainParameter(
						byte[] key,
						short key_shift,
						short key_length,
						byte sub_code,
						byte[] sign,
						byte[] params
						);
    public native static short getECDomainParameter(
					       byte sub_code,
					       byte[] out,
					       byte[] sign,
					       short opcode
					       );
    public native static  boolean validateDomainParameters(
						  byte[] keyData
						  );
    public native static  short getK(
			     byte[] out
			     );
    public native static  void setK(
		      short out_shift,
		      byte[] data
		      );

    public native static  void genECKeyPair(
			 byte[] key,
			 byte[] iw,
			 short opcode,
			 short key_shift,
			 byte[] seedBuffer,
			 short seed_shift,
			 short seedLen
			 );
    
    /**
     * DESCipherBase passes 8-byte inBuff and outBuff arrays. key_shift is where in the key array
     * the key half starts: 0 for the first half, 8 for the second half of a 128-bit key.
     */
    public native static void  ecbEnc(
		      byte[] inBuff,
		      byte[] outBuff,
		      byte[] key,
		      byte key_shift
		      );

    /**
     * Decrypt counterpart of ecbEnc with the same argument roles, used in reverse order for
     * triple-DES decryption.
     */
    public native static void  ecbDec(
		      byte[] inBuff,
		      byte[] outBuff,
		      byte[] key,
		      byte key_shift
		      );
    /**
     * The RSA calls take the modulus and exponent with explicit lengths rather than key objects.
     */
    public native static short RSAES_V15_ENCRYPT(
					   byte[] modulus,
					   short modulusLen,
					   byte[] exponent,
					   short exponentLen,
					   byte[] data,
					   short dataLen,
					   byte[] out,
					   short out_shift,
					   byte keyType
					   );

    public native static short RSADS_V15_DECRYPT(
					   byte[] modulus,
					   short modulusLen,
					   byte[] exponent,
					   short exponentLen,
					   byte[] data,
					   byte[] out,
					   short out_shift
					   )
	throws CryptoException;

    public native static  short RSASA_V15_SIGN(
					     byte[] modulus,
					     short modulusLen,
					     byte[] exponent,
					     short exponentLen,
					     byte[] digest,
					     byte[] sig,
					     short sig_shift
					     )
	throws CryptoException;

    public native static boolean RSASA_V15_VERIFY(
					    byte[] modulus,
					    short modulusLen,
					    byte[] exponent,
					    short exponentLen,
					    byte[] digest,
					    byte[] sig,
					    short sig_shift,
					    short sigLen
					    )
	throws CryptoException;

    public native static  short generateRSAKeyData(
					  byte[] modulus,
					  short modulusLen,
					  byte[] exponent,
					  short exponentLen,
					  byte[] privateExponent,
					  byte[] seed
					  );

    /**
     * AESCipherBase passes the 16-byte inputBlock as data and chainBlock as out, and reads the
     * result from chainBlock; key_shift is always 0 there.
     */
    public native static void aesCBCEncrypt(
			   byte[] data,
			   byte[] out,
			   byte[] key,
			   byte key_shift
			   );

    /**
     * Same argument roles as aesCBCEncrypt. The decrypted block lands in chainBlock, which
     * AESCBCCipher then XORs with the saved chaining value.
     */
    public native static void aesCBCDecrypt(
			   byte[] data,
			   byte[] out,
			   byte[] key,
			   byte key_shift
			   );
    /**
     * ECSVDP_DHC below shares this signature exactly.
     */
    public native static  short ECSVDP_DH(
				  byte[] out,
				  short out_shift,
				  byte[] domainParameters,
				  byte[] sValue,
				  short sLen,
				  byte[] publicKey,
				  short public_shift,
				  short publicLen
				  );

    public native static  short ECSVDP_DHC(
				  byte[] out,
				  short out_shift,
				  byte[] domainParameters,
				  byte[] sValue,
				  short sLen,
				  byte[] publicKey,
				  short public_shift,
				  short publicLen
				  );
    public native static  short getDefaultDomainParameter(
					     byte[] data,
					     short data_shift,
					     short data_len
					     );
    

}    // End of class
