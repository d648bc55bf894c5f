package com.sun.javacard.crypto;

/**
 * PKCS#1 v1.5 operations of the card VM. keyType is 1 for a private key,
 * 2 for a public key.
 */
class RsaEngine {
	/**
	 * @return the length written to out, negative when the message does not fit
	 */
	static short encrypt(byte[] mod, short modLen, byte[] exp, short expLen, byte[] in, short inLen,
			byte[] out, short outOff, byte keyType) {
		// The result is passed through unchanged, so callers must check for a negative value
		// before reading out.
		return SecurityNativeMethods.RSAES_V15_ENCRYPT(mod, modLen, exp, expLen, in, inLen, out, outOff, keyType);
	}

	/**
	 * @param in modLen bytes of cipher text
	 * @return the message length, negative on bad padding
	 */
	static short decrypt(byte[] mod, short modLen, byte[] exp, short expLen, byte[] in,
			byte[] out, short outOff) {
		// in has no offset: the cipher text is read from index 0. Check for a negative result
		// before using out.
		return SecurityNativeMethods.RSADS_V15_DECRYPT(mod, modLen, exp, expLen, in, out, outOff);
	}

	/**
	 * @param digest the 20-byte SHA-1 digest
	 * @return the signature length
	 */
	static short sign(byte[] mod, short modLen, byte[] exp, short expLen, byte[] digest,
			byte[] sig, short sigOff) {
		return SecurityNativeMethods.RSASA_V15_SIGN(mod, modLen, exp, expLen, digest, sig, sigOff);
	}

	static boolean verify(byte[] mod, short modLen, byte[] exp, short expLen, byte[] digest,
			byte[] sig, short sigOff, short sigLen) {
		// The native result is returned as it is, with no further check here.
		return SecurityNativeMethods.RSASA_V15_VERIFY(mod, modLen, exp, expLen, digest, sig, sigOff, sigLen);
	}
}
