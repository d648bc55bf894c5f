/*
 * Derives an EC Diffie-Hellman shared secret. init accepts only an initialized ECPrivateKeyImpl
 * whose domain parameters pass native validation. generateSecret then passes that key's private
 * value and the peer's uncompressed point to the native DH or cofactor-DH primitive and returns
 * the SHA-1 of the raw result. init must come before generateSecret. The key object is kept by
 * reference, so a key cleared after init is still caught by the initialized check. The scratch
 * buffers and the digest are created on first use and reused afterwards.
 */
package com.sun.javacard.crypto;

import com.sun.javacard.impl.NativeMethods;

import javacard.security.CryptoException;
import javacard.security.KeyAgreement;
import javacard.security.MessageDigest;
import javacard.security.PrivateKey;

public class ECDHKeyAgreement extends KeyAgreement {

	private ECPrivateKeyImpl domainKey;
	private byte algorithm;
	private byte[] sValue;
	private byte[] rawSecret;
	private SHA1MessageDigest digest;

	public ECDHKeyAgreement(byte algorithm, boolean externalAccess) {

		// A true externalAccess is refused just like any algorithm other than the two SVDP
		// variants.
		if (algorithm != ALG_EC_SVDP_DH && algorithm != ALG_EC_SVDP_DHC
				|| externalAccess) {
			CryptoException.throwIt(CryptoException.NO_SUCH_ALGORITHM);
		} else
			this.algorithm = algorithm;
	}

	public byte getAlgorithm() {
		return this.algorithm;
	}

	public void init(PrivateKey privKey) throws CryptoException {

		if (!(privKey instanceof ECPrivateKeyImpl)) {
			CryptoException.throwIt(CryptoException.ILLEGAL_VALUE);
		}
		ECPrivateKeyImpl key = (ECPrivateKeyImpl) privKey;
		if (!key.isInitialized()) {
			CryptoException.throwIt(CryptoException.UNINITIALIZED_KEY);
		}
		if (SecurityNativeMethods.validateDomainParameters(key.domainParameters)) {
			if (this.algorithm == ALG_EC_SVDP_DHC) {
				// The cofactor variant needs a positive cofactor k, so a zero or negative value is
				// refused at init rather than when the secret is generated.
				short k = key.getK();
				if (k <= 0)
					CryptoException.throwIt(CryptoException.ILLEGAL_VALUE);
			}
			this.domainKey = key;
		} else {
			CryptoException.throwIt(CryptoException.ILLEGAL_VALUE);
		}
	}

	public short generateSecret(byte[] publicKey, short publicOffset,
			short publicLength, byte[] secret, short secretOffset)
			throws CryptoException {

			NativeMethods.checkArrayArgs(publicKey, publicOffset, publicLength);
			// The output needs room for 20 bytes, the SHA-1 length written by the final digest
			// step.
			NativeMethods.checkArrayArgs(secret, secretOffset,  (short)20);

			if (this.domainKey == null) {
				CryptoException.throwIt(CryptoException.INVALID_INIT);
			}
			if (!this.domainKey.isInitialized()) {
				CryptoException.throwIt(CryptoException.UNINITIALIZED_KEY);
			}
			if (algorithm == ALG_EC_SVDP_DHC) {
				this.domainKey.getK();
			}
			if (publicKey == null) {
				CryptoException.throwIt(CryptoException.ILLEGAL_VALUE);
			}
			// An uncompressed point is 0x04 followed by two coordinates of equal length, so its
			// total length is odd: a 24-byte field gives 1 + 24 + 24 = 49. Even lengths, lengths
			// under 3 and a first byte other than 0x04 are all refused below.
			if (publicLength % 2 == 0) {
				CryptoException.throwIt(CryptoException.ILLEGAL_VALUE);
			}
			if ((short) (publicOffset + publicLength) > (short) publicKey.length) {
				CryptoException.throwIt(CryptoException.ILLEGAL_VALUE);
			}
			if (publicOffset < 0) {
				CryptoException.throwIt(CryptoException.ILLEGAL_VALUE);
			}
			if (publicLength < 3) {
				CryptoException.throwIt(CryptoException.ILLEGAL_VALUE);
			}
			if (publicKey[publicOffset] != 0x04) {
				CryptoException.throwIt(CryptoException.ILLEGAL_VALUE);
			}

			// do the actual key agreement 
			if(sValue == null){
			 // These 24-byte scratch buffers hold the private value and the raw secret, which
			 // limits both to 192 bits.
			 sValue = new byte[24];
			}
			short s_size = this.domainKey.getS(sValue, (short)0);
			if(rawSecret == null){
				rawSecret = new byte[24];
			}
			
			short res_len = -1;
			
			if (algorithm == ALG_EC_SVDP_DH)
				res_len = SecurityNativeMethods.ECSVDP_DH(rawSecret,
						(short) 0, this.domainKey.domainParameters, sValue, s_size,
						publicKey, publicOffset, publicLength);
			else
				res_len = SecurityNativeMethods.ECSVDP_DHC(rawSecret,
						(short) 0, this.domainKey.domainParameters, sValue, s_size,
						publicKey, publicOffset, publicLength);

			// A non-positive length from the native call is reported as ILLEGAL_VALUE. Otherwise
			// only the res_len bytes written are hashed.
			if(res_len > 0){
			// hash the raw shared secret
			if(digest==null){
				digest = new SHA1MessageDigest(MessageDigest.ALG_SHA);
			}
			return digest.doFinal(rawSecret, (short) 0, res_len,
					secret, secretOffset);
			}
			else
				CryptoException.throwIt(CryptoException.ILLEGAL_VALUE);
			return 0;
		}
	}
