/* Stand-in for the card VM's natives of com.sun.javacard.crypto.SecurityNativeMethods, on OpenSSL's libcrypto.
 * Only the natives that the Java code calls are implemented; the others stay unbound
 * (calling one gives UnsatisfiedLinkError). The build makes target/libsnm.so; load it with -agentpath:path. */
#define OPENSSL_SUPPRESS_DEPRECATED
#include <jni.h>
#include <string.h>
#include <openssl/sha.h>
#include <openssl/des.h>
#include <openssl/aes.h>
#include <openssl/bn.h>
#include <openssl/rsa.h>
#include <openssl/ec.h>
#include <openssl/ecdsa.h>
#include <openssl/rand.h>

#define FN(name) JNICALL Java_com_sun_javacard_crypto_SecurityNativeMethods_##name
#define ILLEGAL_VALUE 1
#define ILLEGAL_USE 5

JNIEXPORT jint JNICALL Agent_OnLoad(JavaVM *vm, char *options, void *reserved) { return 0; }

static void throwCrypto(JNIEnv *env, jshort reason) {
    jclass c = (*env)->FindClass(env, "javacard/security/CryptoException");
    if (!c) return;
    jmethodID m = (*env)->GetStaticMethodID(env, c, "throwIt", "(S)V");
    if (m) (*env)->CallStaticVoidMethod(env, c, m, reason);
}
static void throwAioobe(JNIEnv *env) {
    jclass c = (*env)->FindClass(env, "java/lang/ArrayIndexOutOfBoundsException");
    if (c) (*env)->ThrowNew(env, c, "native array bounds");
}
/* copy a[off .. off+len) into buf (len <= cap); 0 and a pending exception on bad arguments */
static int in(JNIEnv *env, jbyteArray a, int off, int len, unsigned char *buf, int cap) {
    if (!a) { jclass c = (*env)->FindClass(env, "java/lang/NullPointerException"); if (c) (*env)->ThrowNew(env, c, NULL); return 0; }
    if (off < 0 || len < 0 || len > cap || off + len > (*env)->GetArrayLength(env, a)) { throwAioobe(env); return 0; }
    (*env)->GetByteArrayRegion(env, a, off, len, (jbyte *)buf);
    return 1;
}
static int out(JNIEnv *env, jbyteArray a, int off, int len, const unsigned char *buf) {
    if (!a) { jclass c = (*env)->FindClass(env, "java/lang/NullPointerException"); if (c) (*env)->ThrowNew(env, c, NULL); return 0; }
    if (off < 0 || len < 0 || off + len > (*env)->GetArrayLength(env, a)) { throwAioobe(env); return 0; }
    (*env)->SetByteArrayRegion(env, a, off, len, (const jbyte *)buf);
    return 1;
}
static unsigned be32(const unsigned char *p) { return (unsigned)p[0] << 24 | p[1] << 16 | p[2] << 8 | p[3]; }
static void put32(unsigned char *p, unsigned v) { p[0] = v >> 24; p[1] = v >> 16; p[2] = v >> 8; p[3] = v; }

/* SHA1MessageDigest: computeSHABlock(64-byte block, 20-byte chaining state updated in place) */
JNIEXPORT void FN(computeSHABlock)(JNIEnv *env, jclass c, jbyteArray block, jbyteArray state) {
    unsigned char b[64], h[20]; SHA_CTX ctx;
    if (!in(env, block, 0, 64, b, 64) || !in(env, state, 0, 20, h, 20)) return;
    memset(&ctx, 0, sizeof ctx);
    ctx.h0 = be32(h); ctx.h1 = be32(h + 4); ctx.h2 = be32(h + 8); ctx.h3 = be32(h + 12); ctx.h4 = be32(h + 16);
    SHA1_Transform(&ctx, b);
    put32(h, ctx.h0); put32(h + 4, ctx.h1); put32(h + 8, ctx.h2); put32(h + 12, ctx.h3); put32(h + 16, ctx.h4);
    out(env, state, 0, 20, h);
}

/* PseudoRandomData: generateRandomData(out, outOff, outLen, seed, seedOff, seedLen): SHA-1 counter mode over the seed,
 * then the seed is advanced in place so that successive calls differ. */
JNIEXPORT void FN(generateRandomData)(JNIEnv *env, jclass c, jbyteArray o, jshort oOff, jshort oLen, jbyteArray s, jshort sOff, jshort sLen) {
    unsigned char seed[64], buf[32767 + 20], blk[64 + 4], d[20]; int n = 0; unsigned ctr = 0;
    if (!in(env, s, sOff, sLen, seed, 64) || oLen < 0) { if (oLen < 0) throwAioobe(env); return; }
    while (n < oLen) {
        memcpy(blk, seed, sLen); put32(blk + sLen, ctr++);
        SHA1(blk, sLen + 4, buf + n); n += 20;
    }
    if (!out(env, o, oOff, oLen, buf)) return;
    memcpy(blk, seed, sLen); put32(blk + sLen, 0xFFFFFFFFu); SHA1(blk, sLen + 4, d);
    memcpy(seed, d, sLen < 20 ? sLen : 20);
    out(env, s, sOff, sLen < 20 ? sLen : 20, seed);
}

/* DESCipherBase: ecbEnc/ecbDec(8-byte in, 8-byte out, key bytes, offset of the 8-byte DES key in them) */
static void des(JNIEnv *env, jbyteArray i, jbyteArray o, jbyteArray k, jbyte kOff, int enc) {
    unsigned char ib[8], ob[8]; DES_cblock key; DES_key_schedule ks;
    if (!in(env, i, 0, 8, ib, 8) || !in(env, k, kOff, 8, key, 8)) return;
    DES_set_key_unchecked(&key, &ks);
    DES_ecb_encrypt((const_DES_cblock *)ib, (DES_cblock *)ob, &ks, enc ? DES_ENCRYPT : DES_DECRYPT);
    out(env, o, 0, 8, ob);
}
JNIEXPORT void FN(ecbEnc)(JNIEnv *env, jclass c, jbyteArray i, jbyteArray o, jbyteArray k, jbyte off) { des(env, i, o, k, off, 1); }
JNIEXPORT void FN(ecbDec)(JNIEnv *env, jclass c, jbyteArray i, jbyteArray o, jbyteArray k, jbyte off) { des(env, i, o, k, off, 0); }

/* AESCipherBase: aesCBCEncrypt/Decrypt(16-byte in, 16-byte out, key bytes, key offset): ONE AES-128 block, no chaining
 * (the CBC xor is done in AESCBCCipher.processBlock). */
static void aes(JNIEnv *env, jbyteArray i, jbyteArray o, jbyteArray k, jbyte kOff, int enc) {
    unsigned char ib[16], ob[16], key[16]; AES_KEY ks;
    if (!in(env, i, 0, 16, ib, 16) || !in(env, k, kOff, 16, key, 16)) return;
    if (enc) { AES_set_encrypt_key(key, 128, &ks); AES_encrypt(ib, ob, &ks); }
    else     { AES_set_decrypt_key(key, 128, &ks); AES_decrypt(ib, ob, &ks); }
    out(env, o, 0, 16, ob);
}
JNIEXPORT void FN(aesCBCEncrypt)(JNIEnv *env, jclass c, jbyteArray i, jbyteArray o, jbyteArray k, jbyte off) { aes(env, i, o, k, off, 1); }
JNIEXPORT void FN(aesCBCDecrypt)(JNIEnv *env, jclass c, jbyteArray i, jbyteArray o, jbyteArray k, jbyte off) { aes(env, i, o, k, off, 0); }

/* ---- RSA (PKCS#1 v1.5), reached through RsaEngine ---- */
#define RMAX 512
/* r = m^e mod n, all big-endian, r padded to nLen; 0 if m >= n */
static int modexp(const unsigned char *n, int nLen, const unsigned char *e, int eLen, const unsigned char *m, unsigned char *r) {
    BN_CTX *ctx = BN_CTX_new(); BIGNUM *N = BN_bin2bn(n, nLen, NULL), *E = BN_bin2bn(e, eLen, NULL), *M = BN_bin2bn(m, nLen, NULL), *R = BN_new();
    int ok = BN_cmp(M, N) < 0 && BN_mod_exp(R, M, E, N, ctx) && BN_bn2binpad(R, r, nLen) == nLen;
    BN_free(N); BN_free(E); BN_free(M); BN_free(R); BN_CTX_free(ctx);
    return ok;
}
static int keyIn(JNIEnv *env, jbyteArray mod, jshort modLen, jbyteArray exp, jshort expLen, unsigned char *n, unsigned char *e) {
    return in(env, mod, 0, modLen, n, RMAX) && in(env, exp, 0, expLen, e, RMAX) && modLen > 11;
}
/* RsaCipher via RsaEngine.encrypt: EM = 00|BT|PS|00|M with BT 02 (random PS) for a public key (keyType 2),
 * BT 01 (FF PS) for a private key (keyType 1); returns modLen, -1 if M is too long */
JNIEXPORT jshort FN(RSAES_1V15_1ENCRYPT)(JNIEnv *env, jclass c, jbyteArray mod, jshort modLen, jbyteArray exp, jshort expLen,
        jbyteArray data, jshort dataLen, jbyteArray o, jshort oOff, jbyte keyType) {
    unsigned char n[RMAX], e[RMAX], em[RMAX], r[RMAX]; int ps, i;
    if (!keyIn(env, mod, modLen, exp, expLen, n, e)) return -1;
    if (dataLen < 0 || dataLen > modLen - 11) return -1;
    ps = modLen - 3 - dataLen;
    em[0] = 0; em[1] = keyType == 1 ? 1 : 2;
    if (keyType == 1) memset(em + 2, 0xFF, ps);
    else for (i = 0; i < ps; i++) do RAND_bytes(em + 2 + i, 1); while (em[2 + i] == 0);
    em[2 + ps] = 0;
    if (!in(env, data, 0, dataLen, em + 3 + ps, dataLen)) return -1;
    if (!modexp(n, modLen, e, expLen, em, r)) return -1;
    return out(env, o, oOff, modLen, r) ? modLen : -1;
}
/* RsaCipher via RsaEngine.decrypt: input is modLen bytes at data[0]; accepts BT 01 or 02;
 * returns the message length written at o[oOff], -1 on a padding error */
JNIEXPORT jshort FN(RSADS_1V15_1DECRYPT)(JNIEnv *env, jclass c, jbyteArray mod, jshort modLen, jbyteArray exp, jshort expLen,
        jbyteArray data, jbyteArray o, jshort oOff) {
    unsigned char n[RMAX], e[RMAX], ci[RMAX], em[RMAX]; int i;
    if (!keyIn(env, mod, modLen, exp, expLen, n, e) || !in(env, data, 0, modLen, ci, RMAX)) return -1;
    if (!modexp(n, modLen, e, expLen, ci, em) || em[0] != 0 || (em[1] != 1 && em[1] != 2)) return -1;
    for (i = 2; i < modLen && em[i] != 0; i++) if (em[1] == 1 && em[i] != 0xFF) return -1;
    if (i >= modLen || i < 10) return -1;
    return out(env, o, oOff, modLen - i - 1, em + i + 1) ? (jshort)(modLen - i - 1) : -1;
}
static const unsigned char SHA1_DI[15] = {0x30,0x21,0x30,0x09,0x06,0x05,0x2B,0x0E,0x03,0x02,0x1A,0x05,0x00,0x04,0x14};
static void emsa(unsigned char *em, int modLen, const unsigned char *dg) {
    em[0] = 0; em[1] = 1; memset(em + 2, 0xFF, modLen - 38); em[modLen - 36] = 0;
    memcpy(em + modLen - 35, SHA1_DI, 15); memcpy(em + modLen - 20, dg, 20);
}
/* RsaSha1Signature via RsaEngine.sign: 20-byte SHA-1 digest -> EMSA-PKCS1-v1_5 -> sig (modLen bytes); returns modLen */
JNIEXPORT jshort FN(RSASA_1V15_1SIGN)(JNIEnv *env, jclass c, jbyteArray mod, jshort modLen, jbyteArray exp, jshort expLen,
        jbyteArray digest, jbyteArray sig, jshort sigOff) {
    unsigned char n[RMAX], e[RMAX], dg[20], em[RMAX], s[RMAX];
    if (!keyIn(env, mod, modLen, exp, expLen, n, e) || !in(env, digest, 0, 20, dg, 20)) return 0;
    if (modLen < 46) { throwCrypto(env, ILLEGAL_VALUE); return 0; }
    emsa(em, modLen, dg);
    if (!modexp(n, modLen, e, expLen, em, s)) { throwCrypto(env, ILLEGAL_USE); return 0; }
    return out(env, sig, sigOff, modLen, s) ? modLen : 0;
}
/* RsaSha1Signature via RsaEngine.verify */
JNIEXPORT jboolean FN(RSASA_1V15_1VERIFY)(JNIEnv *env, jclass c, jbyteArray mod, jshort modLen, jbyteArray exp, jshort expLen,
        jbyteArray digest, jbyteArray sig, jshort sigOff, jshort sigLen) {
    unsigned char n[RMAX], e[RMAX], dg[20], em[RMAX], s[RMAX], m[RMAX];
    if (!keyIn(env, mod, modLen, exp, expLen, n, e) || !in(env, digest, 0, 20, dg, 20)) return JNI_FALSE;
    if (sigLen != modLen || modLen < 46 || !in(env, sig, sigOff, sigLen, s, RMAX)) return JNI_FALSE;
    if (!modexp(n, modLen, e, expLen, s, m)) return JNI_FALSE;
    emsa(em, modLen, dg);
    return memcmp(em, m, modLen) == 0;
}
/* RsaKeyPair: generateRSAKeyData(modulus out, modLen bytes, public exponent, its length, private exponent out, 8 seed bytes)
 * returns the private exponent length */
JNIEXPORT jshort FN(generateRSAKeyData)(JNIEnv *env, jclass c, jbyteArray modOut, jshort modLen, jbyteArray pub, jshort pubLen,
        jbyteArray privOut, jbyteArray seed) {
    unsigned char e[RMAX], sd[8], nb[RMAX], db[RMAX]; const BIGNUM *n, *ee, *d; int dLen = 0;
    if (!in(env, pub, 0, pubLen, e, RMAX) || !in(env, seed, 0, 8, sd, 8) || modLen <= 0 || modLen > RMAX) return 0;
    RAND_seed(sd, 8);
    RSA *rsa = RSA_new(); BIGNUM *E = BN_bin2bn(e, pubLen, NULL);
    if (RSA_generate_key_ex(rsa, modLen * 8, E, NULL) == 1) {
        RSA_get0_key(rsa, &n, &ee, &d);
        BN_bn2binpad(n, nb, modLen); dLen = BN_bn2bin(d, db);
        if (out(env, modOut, 0, modLen, nb)) out(env, privOut, 0, dLen, db);
    } else throwCrypto(env, ILLEGAL_VALUE);
    RSA_free(rsa); BN_free(E);
    return (jshort)dLen;
}

/* ---- EC over Fp; keyData layout as written by ECKeyBase: [flags][type][size(2)] then 7 slots of [len][49 bytes] ---- */
#define KD 354
static const unsigned char *slot(const unsigned char *kd, int n, int *len) { *len = kd[4 + 50 * n]; return kd + 5 + 50 * n; }
static EC_GROUP *curve(const unsigned char *kd, BN_CTX *ctx) {
    int lp, la, lb, lg, lr, lk; EC_GROUP *g = NULL; EC_POINT *G = NULL;
    if ((kd[0] & 0x3F) != 0x3F || kd[1] != 1) return NULL;
    const unsigned char *p = slot(kd, 0, &lp), *a = slot(kd, 1, &la), *b = slot(kd, 2, &lb), *gg = slot(kd, 3, &lg), *r = slot(kd, 4, &lr), *k = slot(kd, 5, &lk);
    BIGNUM *P = BN_bin2bn(p, lp, NULL), *A = BN_bin2bn(a, la, NULL), *B = BN_bin2bn(b, lb, NULL), *R = BN_bin2bn(r, lr, NULL), *K = BN_new();
    BN_set_word(K, (unsigned)(k[0] << 8 | k[1]));
    if ((g = EC_GROUP_new_curve_GFp(P, A, B, ctx)) && (G = EC_POINT_new(g)) && EC_POINT_oct2point(g, G, gg, lg, ctx)
            && EC_GROUP_set_generator(g, G, R, K)) { /* ok */ }
    else { EC_GROUP_free(g); g = NULL; }
    EC_POINT_free(G); BN_free(P); BN_free(A); BN_free(B); BN_free(R); BN_free(K);
    return g;
}
/* ECDHKeyAgreement, EcdsaSignature */
JNIEXPORT jboolean FN(validateDomainParameters)(JNIEnv *env, jclass c, jbyteArray keyData) {
    unsigned char kd[KD]; BN_CTX *ctx; EC_GROUP *g; int ok;
    if (!in(env, keyData, 0, KD, kd, KD)) return JNI_FALSE;
    ctx = BN_CTX_new(); g = curve(kd, ctx);
    ok = g && EC_GROUP_check(g, ctx) == 1;
    EC_GROUP_free(g); BN_CTX_free(ctx);
    return ok;
}
static EC_KEY *eckey(const unsigned char *kd, int priv, BN_CTX *ctx) {
    int l; EC_GROUP *g = curve(kd, ctx); EC_KEY *k = NULL; const unsigned char *sw = slot(kd, 6, &l);
    if (!g || !(kd[0] & 0x40)) { EC_GROUP_free(g); return NULL; }
    k = EC_KEY_new(); EC_KEY_set_group(k, g);
    if (priv) { BIGNUM *S = BN_bin2bn(sw, l, NULL); EC_KEY_set_private_key(k, S); BN_free(S); }
    else { EC_POINT *W = EC_POINT_new(g); if (!EC_POINT_oct2point(g, W, sw, l, ctx) || !EC_KEY_set_public_key(k, W)) { EC_KEY_free(k); k = NULL; } EC_POINT_free(W); }
    EC_GROUP_free(g);
    return k;
}
/* EcdsaSignature: ECDSASign(digest, digestOff, random bytes, their length, their offset, private keyData, sig, sigOff)
 * writes DER SEQUENCE{INTEGER r, INTEGER s}; returns its length */
JNIEXPORT jshort FN(ECDSASign)(JNIEnv *env, jclass c, jbyteArray digest, jshort dOff, jbyteArray rnd, jshort rndLen, jshort rndOff,
        jbyteArray keyData, jbyteArray sig, jshort sigOff) {
    unsigned char dg[20], rb[64], kd[KD], der[128], *p = der; int len = 0;
    if (!in(env, digest, dOff, 20, dg, 20) || !in(env, rnd, rndOff, rndLen, rb, 64) || !in(env, keyData, 0, KD, kd, KD)) return 0;
    RAND_seed(rb, rndLen);
    BN_CTX *ctx = BN_CTX_new(); EC_KEY *k = eckey(kd, 1, ctx); ECDSA_SIG *s = k ? ECDSA_do_sign(dg, 20, k) : NULL;
    if (s) len = i2d_ECDSA_SIG(s, &p);
    ECDSA_SIG_free(s); EC_KEY_free(k); BN_CTX_free(ctx);
    if (len <= 0) { throwCrypto(env, ILLEGAL_VALUE); return 0; }
    return out(env, sig, sigOff, len, der) ? len : 0;
}
/* EcdsaSignature: ECDSAVerify(sig, sigOff, digest, digestOff, public keyData); DER length taken from sig[sigOff+1] */
JNIEXPORT jboolean FN(ECDSAVerify)(JNIEnv *env, jclass c, jbyteArray sig, jshort sigOff, jbyteArray digest, jshort dOff, jbyteArray keyData) {
    unsigned char dg[20], kd[KD], hdr[2], der[130]; const unsigned char *p = der; int ok = 0;
    if (!in(env, digest, dOff, 20, dg, 20) || !in(env, keyData, 0, KD, kd, KD) || !in(env, sig, sigOff, 2, hdr, 2)) return JNI_FALSE;
    if (hdr[0] != 0x30 || hdr[1] > 127 || !in(env, sig, sigOff, hdr[1] + 2, der, sizeof der)) return JNI_FALSE;
    BN_CTX *ctx = BN_CTX_new(); EC_KEY *k = eckey(kd, 0, ctx); ECDSA_SIG *s = d2i_ECDSA_SIG(NULL, &p, hdr[1] + 2);
    if (k && s) ok = ECDSA_do_verify(dg, 20, s, k) == 1;
    ECDSA_SIG_free(s); EC_KEY_free(k); BN_CTX_free(ctx);
    return ok;
}
/* ECDHKeyAgreement: (out, outOff, domain params, S, S length, peer W, W offset, W length) -> x coordinate of
 * S*W (DH) or k*S*W (DHC, k = cofactor); returns its length, -1 on failure */
static jshort svdp(JNIEnv *env, jbyteArray o, jshort oOff, jbyteArray dp, jbyteArray s, jshort sLen, jbyteArray w, jshort wOff, jshort wLen, int cof) {
    unsigned char kd[KD], sb[64], wb[128], xb[64]; int fl, ok = 0;
    if (!in(env, dp, 0, KD, kd, KD) || !in(env, s, 0, sLen, sb, 64) || !in(env, w, wOff, wLen, wb, 128)) return -1;
    BN_CTX *ctx = BN_CTX_new(); EC_GROUP *g = curve(kd, ctx); EC_POINT *W = NULL, *P = NULL;
    BIGNUM *S = BN_bin2bn(sb, sLen, NULL), *X = BN_new();
    slot(kd, 0, &fl);
    if (g && (W = EC_POINT_new(g)) && (P = EC_POINT_new(g)) && EC_POINT_oct2point(g, W, wb, wLen, ctx)) {
        if (cof) BN_mul(S, S, EC_GROUP_get0_cofactor(g), ctx);
        ok = EC_POINT_mul(g, P, NULL, W, S, ctx) && !EC_POINT_is_at_infinity(g, P)
             && EC_POINT_get_affine_coordinates(g, P, X, NULL, ctx) && BN_bn2binpad(X, xb, fl) == fl;
    }
    EC_POINT_free(W); EC_POINT_free(P); EC_GROUP_free(g); BN_free(S); BN_free(X); BN_CTX_free(ctx);
    if (!ok) return -1;
    return out(env, o, oOff, fl, xb) ? fl : -1;
}
JNIEXPORT jshort FN(ECSVDP_1DH)(JNIEnv *env, jclass c, jbyteArray o, jshort oOff, jbyteArray dp, jbyteArray s, jshort sLen, jbyteArray w, jshort wOff, jshort wLen) {
    return svdp(env, o, oOff, dp, s, sLen, w, wOff, wLen, 0);
}
JNIEXPORT jshort FN(ECSVDP_1DHC)(JNIEnv *env, jclass c, jbyteArray o, jshort oOff, jbyteArray dp, jbyteArray s, jshort sLen, jbyteArray w, jshort wOff, jshort wLen) {
    return svdp(env, o, oOff, dp, s, sLen, w, wOff, wLen, 1);
}
