/*
 * Checks each card crypto class against the JDK by producing the same bytes. Signatures are
 * cross-verified in both directions; P-192 uses BouncyCastle. Keys and data come from one Random
 * seeded with 7, so values repeat run to run but depend on which tests ran first. Results go into
 * the shared out and back buffers, and head cuts them to the length each call returns. refused
 * asserts the CryptoException reason for calls that must fail. Static setup of the card classes
 * runs once before any test.
 */
package com.sun.javacard.crypto;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.spec.RSAPrivateKeySpec;
import java.security.spec.RSAPublicKeySpec;
import java.util.Arrays;
import java.util.Random;
import java.util.zip.CRC32;

import javacard.security.CryptoException;
import javacard.security.KeyAgreement;
import javacard.security.KeyBuilder;
import javacard.security.KeyPair;
import javacard.security.MessageDigest;
import javacard.security.RandomData;
import javacard.security.Signature;
import javacardx.crypto.Cipher;

import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.asn1.sec.SECNamedCurves;
import org.bouncycastle.asn1.x9.X9ECParameters;
import org.bouncycastle.crypto.params.ECDomainParameters;
import org.bouncycastle.crypto.params.ECPrivateKeyParameters;
import org.bouncycastle.crypto.params.ECPublicKeyParameters;
import org.bouncycastle.crypto.signers.ECDSASigner;
import org.bouncycastle.math.ec.ECCurve;

import org.junit.BeforeClass;
import org.junit.Test;

/** Each family against the JDK's result (P-192: the BouncyCastle classes inside jcardsim). */
public class CryptoTest {
    /**
     * Shared by all tests: each draw moves the stream, so adding a test can change later keys.
     */
    static Random rnd = new Random(7);
    static byte[] text = "The quick brown fox jumps over the lazy dog, twice over.".getBytes();
    /**
     * The text is 56 bytes, so with 8-byte padding it fills 64 bytes.
     */
    static short len = (short) text.length;
    /**
     * Large enough for the biggest result here, a 128-byte RSA signature.
     */
    static byte[] out = new byte[600];
    static byte[] back = new byte[600];

    @BeforeClass
    public static void runtimeSetup() {
        AESCBCCipher.setDefaultIV();
        DESCBCCipher.setDefaultIV();
        SHA1MessageDigest.setupInitialValues();
        PseudoRandomData.initDefaultSeed();
    }

    static byte[] random(int n) {
        byte[] b = new byte[n];
        rnd.nextBytes(b);
        return b;
    }

    static byte[] jce(String alg, byte[] key, byte[] data, int mode) throws Exception {
        // A zero IV of 16 bytes for AES and 8 for DES or DESede. Card ciphers initialised without
        // an IV must match it.
        return jce(alg, key, data, mode, new byte[alg.equals("AES") ? 16 : 8]);
    }

    static byte[] jce(String alg, byte[] key, byte[] data, int mode, byte[] iv) throws Exception {
        // No padding here; m2 pads beforehand where a test needs it.
        javax.crypto.Cipher c = javax.crypto.Cipher.getInstance(alg + "/CBC/NoPadding");
        c.init(mode, new SecretKeySpec(key, alg), new IvParameterSpec(iv));
        return c.doFinal(data);
    }

    /** ISO 9797-1 method 2: 80 then zeros to a whole block */
    static byte[] m2(byte[] m, int block) {
        // For 56 bytes and block 8: 56 / 8 + 1 = 8 blocks, so 64 bytes with r[56] = 0x80 and zeros
        // after. A length already on a block boundary gains a full block.
        byte[] r = Arrays.copyOf(m, (m.length / block + 1) * block);
        r[m.length] = (byte) 0x80;
        return r;
    }

    static byte[] desede(byte[] key16) {
        // A 16-byte two-key 3DES key becomes 24 bytes K1 K2 K1, with bytes 16 to 23 copied from 0
        // to 7.
        byte[] k = Arrays.copyOf(key16, 24);
        System.arraycopy(key16, 0, k, 16, 8);
        return k;
    }

    static byte[] head(byte[] b, int n) {
        return Arrays.copyOf(b, n);
    }

    @Test
    public void sha1() throws Exception {
        SHA1MessageDigest md = new SHA1MessageDigest(MessageDigest.ALG_SHA);
        // The input is split at byte 10 to check that update and doFinal hash as one message.
        md.update(text, (short) 0, (short) 10);
        short n = md.doFinal(text, (short) 10, (short) (len - 10), out, (short) 0);
        assertArrayEquals(java.security.MessageDigest.getInstance("SHA-1").digest(text), head(out, n));
    }

    @Test
    public void desAndTripleDesCbcWithIsoPadding() throws Exception {
        byte[] key = random(16);
        DESKeyImpl k = new DESKeyImpl(KeyBuilder.TYPE_DES, KeyBuilder.LENGTH_DES3_2KEY);
        k.setKey(key, (short) 0);
        PaddedDESCipher c = new PaddedDESCipher(Cipher.ALG_DES_CBC_ISO9797_M2);
        c.init(k, Cipher.MODE_ENCRYPT);
        short n = c.doFinal(text, (short) 0, len, out, (short) 0);
        // The card cipher pads itself, so it must match the JDK cipher run on m2 of the text: 64
        // bytes.
        assertArrayEquals(jce("DESede", desede(key), m2(text, 8), javax.crypto.Cipher.ENCRYPT_MODE), head(out, n));
        c.init(k, Cipher.MODE_DECRYPT);
        // Decryption strips the padding and returns the 56 original bytes.
        assertArrayEquals(text, head(back, c.doFinal(out, (short) 0, n, back, (short) 0)));

        DESKeyImpl single = new DESKeyImpl(KeyBuilder.TYPE_DES, KeyBuilder.LENGTH_DES);
        // A single-DES key built from the same 16 bytes uses the first 8, as the JDK comparison
        // shows.
        single.setKey(key, (short) 0);
        c.init(single, Cipher.MODE_ENCRYPT);
        n = c.doFinal(text, (short) 0, len, out, (short) 0);
        assertArrayEquals(jce("DES", head(key, 8), m2(text, 8), javax.crypto.Cipher.ENCRYPT_MODE), head(out, n));
    }

    /** each message chains from the IV given at init; a new init drops a partial block */
    @Test
    public void cbcRestartsFromTheInitIv() throws Exception {
        byte[] key = random(16), iv = random(16), data = random(32);
        final AESKeyImpl k = new AESKeyImpl(KeyBuilder.TYPE_AES, KeyBuilder.LENGTH_AES_128);
        k.setKey(key, (short) 0);
        final AESCBCCipher c = new AESCBCCipher(Cipher.ALG_AES_BLOCK_128_CBC_NOPAD);
        c.init(k, Cipher.MODE_ENCRYPT, iv, (short) 0, (short) 16);
        byte[] expected = jce("AES", key, data, javax.crypto.Cipher.ENCRYPT_MODE, iv);
        for (int i = 0; i < 2; i++) {
            // Each doFinal starts again from the init IV, not from the last ciphertext block, so
            // both runs match.
            c.doFinal(data, (short) 0, (short) 32, out, (short) 0);
            assertArrayEquals(expected, head(out, 32));
        }
        c.update(text, (short) 0, (short) 5, out, (short) 0);
        // Five buffered bytes are not a whole AES block, so a doFinal adding nothing is refused.
        refused(CryptoException.ILLEGAL_USE, () -> c.doFinal(text, (short) 0, (short) 0, out, (short) 0));
        c.init(k, Cipher.MODE_ENCRYPT, iv, (short) 0, (short) 16);
        c.doFinal(data, (short) 0, (short) 32, out, (short) 0);
        assertArrayEquals(expected, head(out, 32));

        DESKeyImpl dk = new DESKeyImpl(KeyBuilder.TYPE_DES, KeyBuilder.LENGTH_DES);
        dk.setKey(key, (short) 0);
        PaddedDESCipher d = new PaddedDESCipher(Cipher.ALG_DES_CBC_ISO9797_M2);
        d.init(dk, Cipher.MODE_ENCRYPT, iv, (short) 0, (short) 8);
        expected = jce("DES", head(key, 8), m2(text, 8), javax.crypto.Cipher.ENCRYPT_MODE, head(iv, 8));
        // Three bytes are left buffered, then dropped by the init that follows.
        d.update(text, (short) 0, (short) 3, out, (short) 0);
        d.init(dk, Cipher.MODE_ENCRYPT, iv, (short) 0, (short) 8);
        for (int i = 0; i < 2; i++) {
            assertArrayEquals(expected, head(out, d.doFinal(text, (short) 0, len, out, (short) 0)));
        }
    }

    @Test
    public void aesCbcAndAKeyDeliveredEncrypted() throws Exception {
        byte[] key = random(16);
        byte[] data = random(48);
        // the AES key arrives wrapped with 3DES
        byte[] wrapKey = random(16);
        DESKeyImpl wk = new DESKeyImpl(KeyBuilder.TYPE_DES, KeyBuilder.LENGTH_DES3_2KEY);
        wk.setKey(wrapKey, (short) 0);
        PaddedDESCipher unwrap = new PaddedDESCipher(Cipher.ALG_DES_CBC_ISO9797_M2);
        unwrap.init(wk, Cipher.MODE_DECRYPT);
        // setKey receives ciphertext, and the key decrypts it with the cipher given here. The
        // 16-byte key padded by m2 becomes 24 bytes under 3DES.
        EncryptedAESKey k = new EncryptedAESKey(KeyBuilder.TYPE_AES, KeyBuilder.LENGTH_AES_128);
        k.setKeyCipher(unwrap);
        k.setKey(jce("DESede", desede(wrapKey), m2(key, 8), javax.crypto.Cipher.ENCRYPT_MODE), (short) 0);

        AESCBCCipher c = new AESCBCCipher(Cipher.ALG_AES_BLOCK_128_CBC_NOPAD);
        c.init(k, Cipher.MODE_ENCRYPT);
        c.update(data, (short) 0, (short) 16, out, (short) 0);
        // Output split 16 + 32 must equal the one-shot JDK encryption of all 48 bytes.
        c.doFinal(data, (short) 16, (short) 32, out, (short) 16);
        assertArrayEquals(jce("AES", key, data, javax.crypto.Cipher.ENCRYPT_MODE), head(out, 48));
        c.init(k, Cipher.MODE_DECRYPT);
        assertEquals(48, c.doFinal(out, (short) 0, (short) 48, back, (short) 0));
        assertArrayEquals(data, head(back, 48));

        // a 256-bit key wrapped with AES
        byte[] key32 = random(32);
        // The same 16 wrap bytes serve as an AES key. The cipher is switched to decrypt for
        // unwrapping: 32 bytes, with no padding needed.
        AESKeyImpl wa = new AESKeyImpl(KeyBuilder.TYPE_AES, KeyBuilder.LENGTH_AES_128);
        wa.setKey(wrapKey, (short) 0);
        c.init(wa, Cipher.MODE_DECRYPT);
        EncryptedAESKey k32 = new EncryptedAESKey(KeyBuilder.TYPE_AES, KeyBuilder.LENGTH_AES_256);
        k32.setKeyCipher(c);
        k32.setKey(jce("AES", wrapKey, key32, javax.crypto.Cipher.ENCRYPT_MODE), (short) 0);
        assertEquals(32, k32.getKey(out, (short) 0));
        assertArrayEquals(key32, head(out, 32));
    }

    @Test
    public void desMac8() throws Exception {
        byte[] key = random(16);
        DESKeyImpl k = new DESKeyImpl(KeyBuilder.TYPE_DES, KeyBuilder.LENGTH_DES3_2KEY);
        k.setKey(key, (short) 0);
        CipherWrapper mac = new CipherWrapper(Signature.ALG_DES_MAC8_ISO9797_M2);
        mac.init(k, Signature.MODE_SIGN);
        short n = mac.sign(text, (short) 0, len, out, (short) 0);
        byte[] all = jce("DESede", desede(key), m2(text, 8), javax.crypto.Cipher.ENCRYPT_MODE);
        // The MAC is the last 8 bytes of the padded 3DES-CBC ciphertext: bytes 56 to 63 of 64.
        assertArrayEquals(Arrays.copyOfRange(all, all.length - 8, all.length), head(out, n));
        mac.init(k, Signature.MODE_VERIFY);
        assertTrue(mac.verify(text, (short) 0, len, out, (short) 0, n));
        out[0] ^= 1;
        // Verify is initialised again before the altered MAC is checked.
        mac.init(k, Signature.MODE_VERIFY);
        assertFalse(mac.verify(text, (short) 0, len, out, (short) 0, n));
    }

    @Test
    public void aesCbcMac() throws Exception {
        byte[] key = random(16);
        byte[] data = random(64);
        AESKeyImpl k = new AESKeyImpl(KeyBuilder.TYPE_AES, KeyBuilder.LENGTH_AES_128);
        k.setKey(key, (short) 0);
        AesCbcMac mac = new AesCbcMac(Signature.ALG_AES_MAC_128_NOPAD);
        mac.init(k, Signature.MODE_SIGN);
        short n = mac.sign(data, (short) 0, (short) 64, out, (short) 0);
        byte[] all = jce("AES", key, data, javax.crypto.Cipher.ENCRYPT_MODE);
        // With no padding, the MAC of 64 bytes is the last ciphertext block, bytes 48 to 63.
        assertArrayEquals(Arrays.copyOfRange(all, 48, 64), head(out, n));
    }

    @Test
    public void rsaKeyPairCipherAndSignature() throws Exception {
        RsaKeyPair pair = new RsaKeyPair(KeyPair.ALG_RSA, KeyBuilder.LENGTH_RSA_512);
        pair.generateKeyPair();
        RSAPublicKeyBase pub = (RSAPublicKeyBase) pair.getPublicKey();
        RSAPrivateKeyBase priv = (RSAPrivateKeyBase) pair.getPrivateKey();
        // getModulus writes big-endian bytes and returns their count; the signum 1 reads them
        // unsigned.
        BigInteger n = new BigInteger(1, head(out, pub.getModulus(out, (short) 0)));
        assertEquals(512, n.bitLength());
        BigInteger e = new BigInteger(1, head(out, pub.getExponent(out, (short) 0)));
        assertEquals(65537, e.intValue());
        BigInteger d = new BigInteger(1, head(out, priv.getExponent(out, (short) 0)));
        KeyFactory kf = KeyFactory.getInstance("RSA");
        java.security.PublicKey jpub = kf.generatePublic(new RSAPublicKeySpec(n, e));
        java.security.PrivateKey jpriv = kf.generatePrivate(new RSAPrivateKeySpec(n, d));

        RsaCipher c = new RsaCipher(Cipher.ALG_RSA_PKCS1);
        c.init(pub, Cipher.MODE_ENCRYPT);
        short m = c.doFinal(text, (short) 0, (short) 53, out, (short) 0);
        javax.crypto.Cipher jc = javax.crypto.Cipher.getInstance("RSA/ECB/PKCS1Padding");
        jc.init(javax.crypto.Cipher.DECRYPT_MODE, jpriv);
        assertArrayEquals(head(text, 53), jc.doFinal(head(out, m)));
        jc.init(javax.crypto.Cipher.ENCRYPT_MODE, jpub);
        byte[] ct = jc.doFinal(head(text, 20));
        c.init(priv, Cipher.MODE_DECRYPT);
        // a block that is no PKCS#1 message leaves nothing behind for the next one
        refused(CryptoException.ILLEGAL_USE, () -> c.doFinal(new byte[64], (short) 0, (short) 64, back, (short) 0));
        assertArrayEquals(head(text, 20), head(back, c.doFinal(ct, (short) 0, (short) 64, back, (short) 0)));

        RsaSha1Signature s = new RsaSha1Signature(Signature.ALG_RSA_SHA_PKCS1);
        s.init(priv, Signature.MODE_SIGN);
        m = s.sign(text, (short) 0, len, out, (short) 0);
        java.security.Signature js = java.security.Signature.getInstance("SHA1withRSA");
        js.initVerify(jpub);
        js.update(text);
        assertTrue(js.verify(head(out, m)));
        s.init(pub, Signature.MODE_VERIFY);
        assertTrue(s.verify(text, (short) 0, len, out, (short) 0, m));
        // Dropping the first byte of the message must fail verification.
        assertFalse(s.verify(text, (short) 1, (short) (len - 1), out, (short) 0, m));

        java.security.KeyPairGenerator g = java.security.KeyPairGenerator.getInstance("RSA");
        g.initialize(1024);
        java.security.KeyPair jp = g.generateKeyPair();
        java.security.interfaces.RSAPrivateKey p1024 = (java.security.interfaces.RSAPrivateKey) jp.getPrivate();
        RSAPrivateKeyBase priv1024 = new RSAPrivateKeyBase(KeyBuilder.TYPE_RSA_PRIVATE, KeyBuilder.LENGTH_RSA_1024);
        // A 1024-bit key from the JDK is loaded into the card key. The private exponent may be
        // shorter than 128 bytes, so fixed left-pads it.
        priv1024.setModulus(fixed(p1024.getModulus(), 128), (short) 0, (short) 128);
        priv1024.setExponent(fixed(p1024.getPrivateExponent(), 128), (short) 0, (short) 128);
        s.init(priv1024, Signature.MODE_SIGN);
        assertEquals(128, s.getLength());
        m = s.sign(text, (short) 0, len, out, (short) 0);
        js.initVerify(jp.getPublic());
        js.update(text);
        assertTrue(js.verify(head(out, m)));
    }

    static X9ECParameters p192 = SECNamedCurves.getByName("secp192r1");

    static byte[] b24(BigInteger v) {
        return fixed(v, 24);
    }

    /** v unsigned, big-endian, in len bytes */
    static byte[] fixed(BigInteger v, int len) {
        // toByteArray may add a leading sign byte, giving 25 bytes for a 24-byte value with its
        // top bit set, or return fewer bytes. The last n bytes are right-aligned: 25 bytes drop
        // the sign byte, and 23 bytes gain one leading zero.
        byte[] b = v.toByteArray();
        byte[] r = new byte[len];
        int n = Math.min(b.length, len);
        System.arraycopy(b, b.length - n, r, len - n, n);
        return r;
    }

    static <K extends ECKeyBase> K curve(K key) {
        byte[] g = p192.getG().getEncoded();
        // Every domain parameter is set on the card key: prime, a, b, generator, order and
        // cofactor.
        key.setFieldFP(b24(((ECCurve.Fp) p192.getCurve()).getQ()), (short) 0, (short) 24);
        key.setA(b24(p192.getCurve().getA().toBigInteger()), (short) 0, (short) 24);
        key.setB(b24(p192.getCurve().getB().toBigInteger()), (short) 0, (short) 24);
        key.setG(g, (short) 0, (short) g.length);
        key.setR(b24(p192.getN()), (short) 0, (short) 24);
        key.setK(p192.getH().shortValue());
        return key;
    }

    static BigInteger scalar() {
        // At most 190 bits plus one, so never zero and below the 192-bit curve order.
        return new BigInteger(190, rnd).add(BigInteger.ONE);
    }

    /**
     * DER INTEGER: tag 2, a one-byte length, then the two's-complement bytes. The kept sign byte
     * keeps a value with its top bit set positive.
     */
    static byte[] derInt(BigInteger v) {
        byte[] b = v.toByteArray();
        byte[] r = new byte[b.length + 2];
        r[0] = 2;
        r[1] = (byte) b.length;
        System.arraycopy(b, 0, r, 2, b.length);
        return r;
    }

    @Test
    public void ecdsaOnP192() throws Exception {
        ECDomainParameters dp = new ECDomainParameters(p192.getCurve(), p192.getG(), p192.getN(), p192.getH());
        BigInteger s = scalar();
        ECPrivateKeyImpl priv = curve(new ECPrivateKeyImpl(KeyBuilder.TYPE_EC_FP_PRIVATE, (short) 192));
        priv.setS(b24(s), (short) 0, (short) 24);
        EcPublicKeyImpl pub = curve(new EcPublicKeyImpl(KeyBuilder.TYPE_EC_FP_PUBLIC, (short) 192));
        byte[] w = p192.getG().multiply(s).getEncoded();
        pub.setW(w, (short) 0, (short) w.length);
        byte[] digest = java.security.MessageDigest.getInstance("SHA-1").digest(text);

        EcdsaSignature sig = new EcdsaSignature(Signature.ALG_ECDSA_SHA);
        sig.init(priv, Signature.MODE_SIGN);
        short n = sig.sign(text, (short) 0, len, out, (short) 0);
        // DER: 30 L 02 lr r 02 ls s
        int lr = out[3];
        BigInteger r = new BigInteger(head(Arrays.copyOfRange(out, 4, n), lr));
        BigInteger ss = new BigInteger(Arrays.copyOfRange(out, 6 + lr, n));
        ECDSASigner bc = new ECDSASigner();
        bc.init(false, new ECPublicKeyParameters(p192.getG().multiply(s), dp));
        assertTrue(bc.verifySignature(digest, r, ss));

        bc.init(true, new ECPrivateKeyParameters(s, dp));
        BigInteger[] rs = bc.generateSignature(digest);
        byte[] ri = derInt(rs[0]), si = derInt(rs[1]);
        // SEQUENCE tag 0x30 and the total length of the two integers, which fits one byte here.
        byte[] der = new byte[ri.length + si.length + 2];
        der[0] = 0x30;
        der[1] = (byte) (ri.length + si.length);
        System.arraycopy(ri, 0, der, 2, ri.length);
        System.arraycopy(si, 0, der, 2 + ri.length, si.length);
        sig.init(pub, Signature.MODE_VERIFY);
        assertTrue(sig.verify(text, (short) 0, len, der, (short) 0, (short) der.length));
        // data left by a verify that stopped at the length byte, or before a new init, is not hashed
        sig.update(text, (short) 0, (short) 5);
        assertFalse(sig.verify(text, (short) 5, (short) (len - 5), der, (short) 0, (short) (der.length - 1)));
        assertTrue(sig.verify(text, (short) 0, len, der, (short) 0, (short) der.length));
        sig.update(text, (short) 0, (short) 5);
        sig.init(pub, Signature.MODE_VERIFY);
        assertTrue(sig.verify(text, (short) 0, len, der, (short) 0, (short) der.length));
    }

    @Test
    public void ecdhOnP192() throws Exception {
        BigInteger s1 = scalar(), s2 = scalar();
        ECPrivateKeyImpl priv = curve(new ECPrivateKeyImpl(KeyBuilder.TYPE_EC_FP_PRIVATE, (short) 192));
        priv.setS(b24(s1), (short) 0, (short) 24);
        byte[] w2 = p192.getG().multiply(s2).getEncoded();
        // Both sides share the x-coordinate of s1·s2·G as 24 bytes, and the expected secret is its
        // SHA-1. P-192 has cofactor 1, so DH and DHC must agree.
        byte[] x = b24(p192.getG().multiply(s1.multiply(s2)).getX().toBigInteger());
        byte[] expected = java.security.MessageDigest.getInstance("SHA-1").digest(x);
        byte[] algs = { KeyAgreement.ALG_EC_SVDP_DH, KeyAgreement.ALG_EC_SVDP_DHC };
        for (int i = 0; i < algs.length; i++) {
            ECDHKeyAgreement ka = new ECDHKeyAgreement(algs[i], false);
            ka.init(priv);
            short n = ka.generateSecret(w2, (short) 0, (short) w2.length, out, (short) 0);
            assertArrayEquals(expected, head(out, n));
        }
    }

    static byte[] reverseBits(byte[] b) {
        byte[] r = new byte[b.length];
        for (int i = 0; i < b.length; i++) {
            // Integer.reverse moves the byte's reversed bits to the top eight, and >>> 24 brings
            // them back: 0x01 becomes 0x80.
            r[i] = (byte) (Integer.reverse(b[i] & 0xFF) >>> 24);
        }
        return r;
    }

    @Test
    public void crc32() throws Exception {
        Crc32Checksum crc = new Crc32Checksum();
        // The CRC starts from FF FF FF FF, with the input split at byte 7.
        crc.init(new byte[] { -1, -1, -1, -1 }, (short) 0, (short) 4);
        crc.update(text, (short) 0, (short) 7);
        short n = crc.doFinal(text, (short) 7, (short) (len - 7), out, (short) 0);
        // the same CRC, bit for bit mirrored: the JDK's reflected CRC-32
        CRC32 jdk = new CRC32();
        jdk.update(reverseBits(text));
        // The result bytes are read as a signed big-endian int.
        assertEquals(Integer.reverse((int) jdk.getValue()), new BigInteger(head(out, n)).intValue());
    }

    @Test
    public void pseudoRandomFollowsItsSeed() {
        byte[] a = new byte[40], b = new byte[40], c = new byte[40];
        PseudoRandomData r1 = new PseudoRandomData(RandomData.ALG_PSEUDO_RANDOM);
        PseudoRandomData r2 = new PseudoRandomData(RandomData.ALG_PSEUDO_RANDOM);
        r1.setSeed(text, (short) 0, (short) 8);
        r2.setSeed(text, (short) 0, (short) 8);
        r1.generateData(a, (short) 0, (short) 40);
        r2.generateData(b, (short) 0, (short) 40);
        assertArrayEquals(a, b);
        // A second call continues the stream rather than repeating it.
        r1.generateData(c, (short) 0, (short) 40);
        assertFalse(Arrays.equals(a, c));
    }

    /**
     * Any other exception, including the AssertionError from fail, passes through uncaught.
     */
    static void refused(short reason, Runnable r) {
        try {
            r.run();
            fail();
        } catch (CryptoException e) {
            assertEquals(reason, e.getReason());
        }
    }

    @Test
    public void refusesUninitialisedKeysWrongModesAndBadLengths() {
        final RsaCipher rsa = new RsaCipher(Cipher.ALG_RSA_PKCS1);
        final RSAPublicKeyBase empty = new RSAPublicKeyBase(KeyBuilder.TYPE_RSA_PUBLIC, KeyBuilder.LENGTH_RSA_512);
        // A key with nothing set is refused at init, and also when its exponent is read.
        refused(CryptoException.UNINITIALIZED_KEY, () -> rsa.init(empty, Cipher.MODE_ENCRYPT));
        refused(CryptoException.UNINITIALIZED_KEY, () -> empty.getExponent(out, (short) 0));

        final RsaKeyPair pair = new RsaKeyPair(KeyPair.ALG_RSA, KeyBuilder.LENGTH_RSA_512);
        pair.generateKeyPair();
        // 7 is not a cipher mode; signing with a public key is refused as well.
        refused(CryptoException.ILLEGAL_VALUE, () -> rsa.init(pair.getPublicKey(), (byte) 7));
        final RsaSha1Signature sig = new RsaSha1Signature(Signature.ALG_RSA_SHA_PKCS1);
        refused(CryptoException.ILLEGAL_VALUE, () -> sig.init(pair.getPublicKey(), Signature.MODE_SIGN));
        rsa.init(pair.getPublicKey(), Cipher.MODE_ENCRYPT);
        refused(CryptoException.ILLEGAL_USE, () -> rsa.doFinal(text, (short) 0, (short) 54, out, (short) 0));

        final AESKeyImpl aes = new AESKeyImpl(KeyBuilder.TYPE_AES, KeyBuilder.LENGTH_AES_128);
        aes.setKey(random(16), (short) 0);
        final AESCBCCipher c = new AESCBCCipher(Cipher.ALG_AES_BLOCK_128_CBC_NOPAD);
        c.init(aes, Cipher.MODE_ENCRYPT);
        // 15 bytes is not a whole block for the NOPAD cipher.
        refused(CryptoException.ILLEGAL_USE, () -> c.doFinal(text, (short) 0, (short) 15, out, (short) 0));
        final DESKeyImpl des = new DESKeyImpl(KeyBuilder.TYPE_DES, KeyBuilder.LENGTH_DES);
        // The DES key was never given key bytes.
        refused(CryptoException.UNINITIALIZED_KEY, () -> new PaddedDESCipher(Cipher.ALG_DES_CBC_ISO9797_M2).init(des, Cipher.MODE_ENCRYPT));
        // The CRC init value must be 4 bytes, not 3.
        refused(CryptoException.ILLEGAL_VALUE, () -> new Crc32Checksum().init(out, (short) 0, (short) 3));
        try {
            // An 8-byte output buffer for 16 bytes fails with the array error, not a
            // CryptoException.
            c.doFinal(text, (short) 0, (short) 16, new byte[8], (short) 0);
            fail();
        } catch (ArrayIndexOutOfBoundsException expected) {
        }
    }
}
