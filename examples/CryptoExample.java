/*
 * Runs each card crypto class once on one input and prints every result in hex. main does the
 * runtime's one-time setup, turns the argument into UTF-8 bytes, then hashes, encrypts and
 * decrypts, MACs, signs and verifies, agrees an EC secret, checksums and draws random bytes. Every
 * result goes into the shared out buffer and every decryption into back, so only the count each
 * call returns marks the valid bytes. ecKey loads curve parameters into an EC key, bytes fixes big
 * integers at 24 bytes, hex parses the key strings and print formats the output.
 */
import com.sun.javacard.crypto.AESCBCCipher;
import com.sun.javacard.crypto.AESKeyImpl;
import com.sun.javacard.crypto.AesCbcMac;
import com.sun.javacard.crypto.CipherWrapper;
import com.sun.javacard.crypto.Crc32Checksum;
import com.sun.javacard.crypto.DESCBCCipher;
import com.sun.javacard.crypto.DESKeyImpl;
import com.sun.javacard.crypto.ECDHKeyAgreement;
import com.sun.javacard.crypto.ECPrivateKeyImpl;
import com.sun.javacard.crypto.EcPublicKeyImpl;
import com.sun.javacard.crypto.EcdsaSignature;
import com.sun.javacard.crypto.PaddedDESCipher;
import com.sun.javacard.crypto.PseudoRandomData;
import com.sun.javacard.crypto.RsaCipher;
import com.sun.javacard.crypto.RsaKeyPair;
import com.sun.javacard.crypto.RsaSha1Signature;
import com.sun.javacard.crypto.SHA1MessageDigest;

import java.math.BigInteger;

import javacard.security.KeyAgreement;
import javacard.security.KeyBuilder;
import javacard.security.KeyPair;
import javacard.security.MessageDigest;
import javacard.security.RandomData;
import javacard.security.Signature;
import javacardx.crypto.Cipher;

import org.bouncycastle.asn1.sec.SECNamedCurves;
import org.bouncycastle.asn1.x9.X9ECParameters;

/**
 * Runs each crypto family of the card once on the text given and prints hex.
 * Needs the card VM natives stand-in:
 *
 *   java -agentpath:$PWD/target/libsnm.so -cp 'target/*:target/lib/*' CryptoExample "some text"
 */
public class CryptoExample {
    public static void main(String[] args) throws Exception {
        // what the card runtime does once at start
        AESCBCCipher.setDefaultIV();
        DESCBCCipher.setDefaultIV();
        SHA1MessageDigest.setupInitialValues();
        PseudoRandomData.initDefaultSeed();

        byte[] text = (args.length > 0 ? args[0] : "Hello, card").getBytes("UTF-8");
        // A short, because the card APIs take offsets and lengths as short.
        short len = (short) text.length;
        // 512 bytes holds every result below; print reads only the returned count, so stale bytes
        // from earlier steps do not show.
        byte[] out = new byte[512];
        byte[] back = new byte[512];

        SHA1MessageDigest sha = new SHA1MessageDigest(MessageDigest.ALG_SHA);
        print("SHA-1", out, sha.doFinal(text, (short) 0, len, out, (short) 0));

        DESKeyImpl des = new DESKeyImpl(KeyBuilder.TYPE_DES, KeyBuilder.LENGTH_DES3_2KEY);
        // Sixteen key bytes, the size that LENGTH_DES3_2KEY asks for.
        des.setKey(hex("0123456789abcdeffedcba9876543210"), (short) 0);
        // ISO 9797 method 2 padding lets doFinal take text of any length and always adds at least
        // one byte, rounding up to whole 8-byte blocks: 11 bytes give 16, and 8 bytes also give
        // 16.
        PaddedDESCipher desCipher = new PaddedDESCipher(Cipher.ALG_DES_CBC_ISO9797_M2);
        desCipher.init(des, Cipher.MODE_ENCRYPT);
        short n = desCipher.doFinal(text, (short) 0, len, out, (short) 0);
        print("3DES-CBC M2", out, n);
        desCipher.init(des, Cipher.MODE_DECRYPT);
        // Decrypting removes the padding, so the returned count is the original length and bounds
        // the string built from back.
        System.out.println("  back: " + new String(back, 0, desCipher.doFinal(out, (short) 0, n, back, (short) 0), "UTF-8"));

        AESKeyImpl aes = new AESKeyImpl(KeyBuilder.TYPE_AES, KeyBuilder.LENGTH_AES_128);
        aes.setKey(hex("000102030405060708090a0b0c0d0e0f"), (short) 0);
        // NOPAD takes whole 16-byte blocks only, so the text is zero-filled up: 11 bytes give 16,
        // 17 give 32 and 0 gives an empty block.
        byte[] block = new byte[(len + 15) / 16 * 16];
        System.arraycopy(text, 0, block, 0, len);
        AESCBCCipher aesCipher = new AESCBCCipher(Cipher.ALG_AES_BLOCK_128_CBC_NOPAD);
        aesCipher.init(aes, Cipher.MODE_ENCRYPT);
        n = aesCipher.doFinal(block, (short) 0, (short) block.length, out, (short) 0);
        print("AES-128-CBC (zero-filled to 16)", out, n);
        aesCipher.init(aes, Cipher.MODE_DECRYPT);
        // trim drops the zero fill, since String.trim removes leading and trailing characters up
        // to U+0020, NUL included; trailing spaces of the text go too.
        System.out.println("  back: " + new String(back, 0, aesCipher.doFinal(out, (short) 0, n, back, (short) 0), "UTF-8").trim());

        CipherWrapper desMac = new CipherWrapper(Signature.ALG_DES_MAC8_ISO9797_M2);
        desMac.init(des, Signature.MODE_SIGN);
        print("DES MAC8 M2", out, desMac.sign(text, (short) 0, len, out, (short) 0));
        AesCbcMac aesMac = new AesCbcMac(Signature.ALG_AES_MAC_128_NOPAD);
        aesMac.init(aes, Signature.MODE_SIGN);
        // The AES MAC reuses the zero-filled block for the same whole-block reason.
        print("AES CBC-MAC (zero-filled to 16)", out, aesMac.sign(block, (short) 0, (short) block.length, out, (short) 0));

        RsaKeyPair rsa = new RsaKeyPair(KeyPair.ALG_RSA, KeyBuilder.LENGTH_RSA_512);
        rsa.generateKeyPair();
        RsaCipher rsaCipher = new RsaCipher(Cipher.ALG_RSA_PKCS1);
        rsaCipher.init(rsa.getPublicKey(), Cipher.MODE_ENCRYPT);
        // PKCS#1 v1.5 under a 64-byte modulus leaves at most 64 - 11 = 53 message bytes, so longer
        // text is cut to its first 53.
        n = rsaCipher.doFinal(text, (short) 0, (short) Math.min(len, 53), out, (short) 0);
        print("RSA-512 PKCS#1 (first 53 bytes)", out, n);
        rsaCipher.init(rsa.getPrivateKey(), Cipher.MODE_DECRYPT);
        System.out.println("  back: " + new String(back, 0, rsaCipher.doFinal(out, (short) 0, n, back, (short) 0), "UTF-8"));
        RsaSha1Signature rsaSig = new RsaSha1Signature(Signature.ALG_RSA_SHA_PKCS1);
        rsaSig.init(rsa.getPrivateKey(), Signature.MODE_SIGN);
        n = rsaSig.sign(text, (short) 0, len, out, (short) 0);
        print("SHA1withRSA", out, n);
        rsaSig.init(rsa.getPublicKey(), Signature.MODE_VERIFY);
        // Checks the n signature bytes in out against the text, now with the public key.
        System.out.println("  verified: " + rsaSig.verify(text, (short) 0, len, out, (short) 0, n));

        X9ECParameters p192 = SECNamedCurves.getByName("secp192r1");
        // Two fixed 24-byte scalars: s1 is the private key for signing and ECDH, s2 yields the
        // other party's public point.
        BigInteger s1 = new BigInteger(1, hex("5a1e7b2c3d4e5f60718293a4b5c6d7e8f90a1b2c3d4e5f60"));
        BigInteger s2 = new BigInteger(1, hex("1f2e3d4c5b6a79881f2e3d4c5b6a79881f2e3d4c5b6a7988"));
        ECPrivateKeyImpl priv = (ECPrivateKeyImpl) ecKey(p192, new ECPrivateKeyImpl(KeyBuilder.TYPE_EC_FP_PRIVATE, (short) 192));
        priv.setS(bytes(s1), (short) 0, (short) 24);
        EcPublicKeyImpl pub = (EcPublicKeyImpl) ecKey(p192, new EcPublicKeyImpl(KeyBuilder.TYPE_EC_FP_PUBLIC, (short) 192));
        // The public point is G times s1, so it pairs with priv and the ECDSA verification below
        // can succeed.
        byte[] w1 = p192.getG().multiply(s1).getEncoded();
        pub.setW(w1, (short) 0, (short) w1.length);
        EcdsaSignature ecdsa = new EcdsaSignature(Signature.ALG_ECDSA_SHA);
        ecdsa.init(priv, Signature.MODE_SIGN);
        n = ecdsa.sign(text, (short) 0, len, out, (short) 0);
        print("ECDSA-SHA1 P-192", out, n);
        ecdsa.init(pub, Signature.MODE_VERIFY);
        System.out.println("  verified: " + ecdsa.verify(text, (short) 0, len, out, (short) 0, n));
        ECDHKeyAgreement ecdh = new ECDHKeyAgreement(KeyAgreement.ALG_EC_SVDP_DH, false);
        ecdh.init(priv);
        // Only the other party's encoded point reaches generateSecret; its scalar s2 is never
        // loaded into a card key.
        byte[] w2 = p192.getG().multiply(s2).getEncoded();
        print("ECDH P-192 with a second key", out, ecdh.generateSecret(w2, (short) 0, (short) w2.length, out, (short) 0));

        Crc32Checksum crc = new Crc32Checksum();
        print("CRC-32", out, crc.doFinal(text, (short) 0, len, out, (short) 0));

        PseudoRandomData random = new PseudoRandomData(RandomData.ALG_PSEUDO_RANDOM);
        // The text seeds the generator before the 16 bytes are drawn.
        random.setSeed(text, (short) 0, len);
        random.generateData(out, (short) 0, (short) 16);
        print("pseudo-random, seeded with the text", out, (short) 16);
    }

    /** Sets the P-192 domain parameters. */
    static Object ecKey(X9ECParameters p, javacard.security.ECKey key) {
        byte[] g = p.getG().getEncoded();
        // Field prime, a, b and order each go in as 24 big-endian bytes, the 192-bit size; G keeps
        // its own encoded length.
        key.setFieldFP(bytes(((org.bouncycastle.math.ec.ECCurve.Fp) p.getCurve()).getQ()), (short) 0, (short) 24);
        key.setA(bytes(p.getCurve().getA().toBigInteger()), (short) 0, (short) 24);
        key.setB(bytes(p.getCurve().getB().toBigInteger()), (short) 0, (short) 24);
        key.setG(g, (short) 0, (short) g.length);
        key.setR(bytes(p.getN()), (short) 0, (short) 24);
        // The cofactor is set as a short.
        key.setK(p.getH().shortValue());
        return key;
    }

    /** 24 bytes, big-endian */
    static byte[] bytes(BigInteger v) {
        byte[] b = v.toByteArray();
        byte[] r = new byte[24];
        // toByteArray may add a leading sign byte, giving 25 bytes for a 192-bit value with its
        // top bit set; copying the last n bytes right-aligned drops it and zero-fills shorter
        // values on the left.
        int n = Math.min(b.length, 24);
        System.arraycopy(b, b.length - n, r, 24 - n, n);
        return r;
    }

    static byte[] hex(String s) {
        byte[] b = new byte[s.length() / 2];
        for (int i = 0; i < b.length; i++) {
            // Two hex digits per byte, so "0a1b" gives 0x0a, 0x1b; an odd last digit is ignored
            // because the length is halved downward.
            b[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
        }
        return b;
    }

    static void print(String what, byte[] b, short n) {
        StringBuffer buf = new StringBuffer();
        for (int i = 0; i < n; i++) {
            // Masking with 0xFF keeps negative bytes at two digits: 0xA4 prints as "a4", not as a
            // sign-extended int.
            buf.append(String.format("%02x", b[i] & 0xFF));
        }
        System.out.println(what + ": " + buf);
    }
}
