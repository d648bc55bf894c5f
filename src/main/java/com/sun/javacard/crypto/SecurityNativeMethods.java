package com.sun.javacard.crypto;

import javacard.security.CryptoException;

//This is the native methods class for all crypto implementations

public class SecurityNativeMethods
{
  

    public native static void computeSHABlock(
                                       byte[] inOut,
                                       byte[] W
                                       );
    
    public native static void generateRandomData(
                                      byte[] seedBuffer,
				      short seed_shift,
				      short seedLen,
				      byte[] output,
				      short output_shift,
				      short out_max
				      ); 
   

    public native static short ECDSASign(
				   byte[] data,
				   short data_shift,
				   byte[] key,
				   short opcode,
				   short key_shift,
				   byte[] scratch,
				   byte[] output,
				   short out_shift
				   );

    public native static boolean ECDSAVerify(
					   byte[] key,
					   short out_shift,
					   byte[] sig,
					   short chkr_shift,
					   byte[] chkr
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
						  byte[] out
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
    
    public native static void  ecbEnc(
		      byte[] inBuff,
		      byte[] outBuff,
		      byte[] key_offset,
		      byte ks
		      );

    public native static void  ecbDec(
		      byte[] inBuff,
		      byte[] outBuff,
		      byte[] key_offset,
		      byte ks
		      );
    public native static short RSAES_V15_ENCRYPT(
					   byte[] out,
					   short data_shift,
					   byte[] data,
					   short val1,
					   byte[] out_shift,
					   short opcode,
					   byte[] rsaData,
					   short rsa_shift_offset,
					   byte val2
					   );

    public native static short RSADS_V15_DECRYPT(
					   byte[] out,
					   short data_shift,
					   byte[] data,
					   short val1,
					   byte[] out_shift,
					   byte[] rsaData,
					   short rsa_shift_offset
					   )
	throws CryptoException;

    public native static  short RSASA_V15_SIGN(
					     byte[] out,
					     short data_shift,
					     byte[] data,
					     short val1,
					     byte[] out_shift,
					     byte[] rsaData,
					     short rsa_shift_offset
					     )
	throws CryptoException;

    public native static boolean RSASA_V15_VERIFY(
					    byte[] out,
					    short data_shift,
					    byte[] data,
					    short val1,
					    byte[] out_shift,
					    byte[] rsaData,
					    short rsa_shift_offset,
					    short rsa_dataLen
					    )
	throws CryptoException;

    public native static  short generateRSAKeyData(
					  byte[] out,
					  short data_shift,
					  byte[] data,
					  short val1,
					  byte[] out_shift,
					  byte[] rsaData
					  );

    public native static void aesCBCEncrypt(
			   byte[] data,
			   byte[] out,
			   byte[] key_offset,
			   byte ks
			   );

    public native static void aesCBCDecrypt(
			   byte[] data,
			   byte[] out,
			   byte[] key_offset,
			   byte ks
			   );
    public native static  short ECSVDP_DH(
				  byte[] data,
				  short val1,
				  byte[] out,
				  byte[] out_shift,
				  short opcode,
				  byte[] rsaData,
				  short rsa_shift_offset,
				  short val2
				  );

    public native static  short ECSVDP_DHC(
				  byte[] data,
				  short val1,
				  byte[] out,
				  byte[] out_shift,
				  short opcode,
				  byte[] rsaData,
				  short rsa_shift_offset,
				  short val2
				  );
    public native static  short getDefaultDomainParameter(
					     byte[] data,
					     short data_shift,
					     short data_len
					     );
    

}    // End of class
