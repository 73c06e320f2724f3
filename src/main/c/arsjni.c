/*
 * The app's native methods (library "arsjni"): the server cipher behind cryption/CTCryption, the
 * request bodies of ars3client/Auth and AppRating, and the block page of BlockPageGenerator.
 *
 * Cipher: a 256-byte substitution table T made from the password by the RC4 key schedule, and a
 * byte stream from a 32-bit linear congruential generator. Three values come from the FNV-1a hash
 * h of the password: A = (h & ~3) | 1 (multiplier), B = (h >> 16) | 1 (increment), C = h. For a
 * block with seed S the state starts at S ^ C; for each byte s = s * A + B, k = s >> 24 and
 * out = table[in ^ k] ^ k. The encode key gives table T, the decode key its inverse, so the one
 * step encodes or decodes. The mode argument and the two key blocks are not used.
 */
#include <jni.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>

typedef struct { char *p; size_t n, cap; } buf;

static void put(buf *b, const char *s, size_t n) {
    if (b->n + n > b->cap) {
        b->cap = (b->n + n) * 2 + 64;
        b->p = realloc(b->p, b->cap);
    }
    memcpy(b->p + b->n, s, n);
    b->n += n;
}

static void puts_(buf *b, const char *s) { put(b, s, strlen(s)); }

static void putj(JNIEnv *env, buf *b, jstring s) {
    const char *c = (*env)->GetStringUTFChars(env, s, NULL);
    puts_(b, c);
    (*env)->ReleaseStringUTFChars(env, s, c);
}

/* One "key:value\r\n" request line; a null value gives no line. */
static void field(JNIEnv *env, buf *b, const char *key, jstring v) {
    if (v == NULL) return;
    puts_(b, key);
    put(b, ":", 1);
    putj(env, b, v);
    put(b, "\r\n", 2);
}

static void fieldi(buf *b, const char *key, int v) {
    char s[16];
    snprintf(s, sizeof s, "%d", v);
    puts_(b, key);
    put(b, ":", 1);
    puts_(b, s);
    put(b, "\r\n", 2);
}

static void apply(uint8_t *d, size_t n, const uint8_t *t, uint32_t seed, uint32_t c, uint32_t b, uint32_t a) {
    uint32_t s = seed ^ c;
    for (size_t i = 0; i < n; i++) {
        s = s * a + b;
        uint8_t k = (uint8_t) (s >> 24);
        d[i] = t[d[i] ^ k] ^ k;
    }
}

/* out = { key block 22 bytes, key block 28 bytes, table, "A", "B", "C" } */
static void setKey(JNIEnv *env, jstring password, jobjectArray out, int decode) {
    const char *k = (*env)->GetStringUTFChars(env, password, NULL);
    size_t n = strlen(k);
    uint8_t t[256], inv[256];
    uint32_t h = 2166136261u;
    for (size_t i = 0; i < n; i++) h = (h ^ (uint8_t) k[i]) * 16777619u;
    for (int i = 0; i < 256; i++) t[i] = (uint8_t) i;
    for (int i = 0, j = 0; i < 256; i++) {
        j = (j + t[i] + (n ? (uint8_t) k[i % n] : 0)) & 0xff;
        uint8_t x = t[i]; t[i] = t[j]; t[j] = x;
    }
    (*env)->ReleaseStringUTFChars(env, password, k);
    for (int i = 0; i < 256; i++) inv[t[i]] = (uint8_t) i;

    jbyteArray table = (*env)->NewByteArray(env, 256);
    (*env)->SetByteArrayRegion(env, table, 0, 256, (jbyte *) (decode ? inv : t));
    (*env)->SetObjectArrayElement(env, out, 0, (*env)->NewByteArray(env, 22));
    (*env)->SetObjectArrayElement(env, out, 1, (*env)->NewByteArray(env, 28));
    (*env)->SetObjectArrayElement(env, out, 2, table);
    uint32_t v[3] = { (h & ~3u) | 1, (h >> 16) | 1, h };
    for (int i = 0; i < 3; i++) {
        char s[16];
        snprintf(s, sizeof s, "%d", (int32_t) v[i]);
        (*env)->SetObjectArrayElement(env, out, 3 + i, (*env)->NewStringUTF(env, s));
    }
}

JNIEXPORT void JNICALL Java_jp_co_obranix_consumer_ifilter_cryption_CTCryption_SetDecodeJNI(JNIEnv *env, jobject self, jstring password, jobjectArray out) {
    setKey(env, password, out, 1);
}

JNIEXPORT void JNICALL Java_jp_co_obranix_consumer_ifilter_cryption_CTCryption_SetEncodeJNI(JNIEnv *env, jobject self, jstring password, jobjectArray out) {
    setKey(env, password, out, 0);
}

/* The callers (crypto.ArsCryption.decrypt) pass the data length and the seed after the data. */
JNIEXPORT jbyteArray JNICALL Java_jp_co_obranix_consumer_ifilter_cryption_CTCryption_DecodeBlockJNI(JNIEnv *env, jobject self, jint mode, jbyteArray data, jint len, jint seed, jbyteArray table, jint tableLen, jint c, jint b, jint a) {
    uint8_t t[256];
    uint8_t *d = malloc(len + 1);
    (*env)->GetByteArrayRegion(env, table, 0, 256, (jbyte *) t);
    (*env)->GetByteArrayRegion(env, data, 0, len, (jbyte *) d);
    apply(d, len, t, (uint32_t) seed, (uint32_t) c, (uint32_t) b, (uint32_t) a);
    jbyteArray r = (*env)->NewByteArray(env, len);
    (*env)->SetByteArrayRegion(env, r, 0, len, (jbyte *) d);
    free(d);
    return r;
}

/* Request body: "<label>\r\n" + seed (int32 little-endian) + the fields encoded with the inverse
 * of the given decode table, the same framing as the server's replies. */
static jbyteArray seal(JNIEnv *env, jstring label, buf *f, jbyteArray key, jint c, jint b, jint a) {
    uint8_t inv[256], t[256];
    (*env)->GetByteArrayRegion(env, key, 0, 256, (jbyte *) inv);
    for (int i = 0; i < 256; i++) t[inv[i]] = (uint8_t) i;
    uint32_t seed = (uint32_t) time(NULL);
    uint8_t s[4] = { (uint8_t) seed, (uint8_t) (seed >> 8), (uint8_t) (seed >> 16), (uint8_t) (seed >> 24) };
    buf out = { 0 };
    putj(env, &out, label);
    put(&out, "\r\n", 2);
    put(&out, (char *) s, 4);
    apply((uint8_t *) f->p, f->n, t, seed, (uint32_t) c, (uint32_t) b, (uint32_t) a);
    put(&out, f->p, f->n);
    jbyteArray r = (*env)->NewByteArray(env, out.n);
    (*env)->SetByteArrayRegion(env, r, 0, out.n, (jbyte *) out.p);
    free(out.p);
    free(f->p);
    return r;
}

JNIEXPORT jbyteArray JNICALL Java_jp_co_obranix_consumer_ifilter_ars3client_Auth_makeBodyJNI(JNIEnv *env, jclass cls, jstring arid, jstring hdid, jstring extraHeaders, jstring versionLabel, jstring serialId, jint encodeType, jbyteArray key, jint c, jint b, jint a) {
    buf f = { 0 };
    field(env, &f, "arid", arid);
    field(env, &f, "hdid", hdid);
    field(env, &f, "serialid", serialId);
    fieldi(&f, "encode_type", encodeType);
    putj(env, &f, extraHeaders);
    return seal(env, versionLabel, &f, key, c, b, a);
}

JNIEXPORT jbyteArray JNICALL Java_jp_co_obranix_consumer_ifilter_ars3client_AppRating_makeBodyJNI(JNIEnv *env, jobject self, jstring arid, jstring groupId, jint categoryAppVersion, jint categoryDbVersion, jstring header, jstring versionLabel, jstring serialId, jint requestType, jbyteArray key, jint c, jint b, jint a) {
    buf f = { 0 };
    field(env, &f, "arid", arid);
    field(env, &f, "group_id", groupId);
    fieldi(&f, "category_app_version", categoryAppVersion);
    fieldi(&f, "category_db_version", categoryDbVersion);
    field(env, &f, "serialid", serialId);
    fieldi(&f, "request_type", requestType);
    putj(env, &f, header);
    return seal(env, versionLabel, &f, key, c, b, a);
}

static void escape(buf *b, const char *s) {
    for (; *s; s++) {
        switch (*s) {
        case '&': puts_(b, "&amp;"); break;
        case '<': puts_(b, "&lt;"); break;
        case '>': puts_(b, "&gt;"); break;
        case '"': puts_(b, "&quot;"); break;
        default: put(b, s, 1);
        }
    }
}

/* Fills blockpage.html: each {name} becomes its argument (HTML-escaped); a part between
 * "<!--flag:N-->" and "<!--/flag-->" stays only when flags has bit N. */
JNIEXPORT jstring JNICALL Java_jp_co_obranix_consumer_ifilter_ars3client_BlockPageGenerator_getBlockPageJNI(JNIEnv *env, jobject self, jstring arid, jstring mode, jstring template, jstring url, jstring appName, jstring comment, jint reasonCode, jstring detail, jstring extra, jint blockState, jint blockType, jstring cancelRequestUrl, jint flags, jstring linkUrl) {
    static const char *names[] = { "arid", "mode", "url", "app_name", "comment", "detail", "extra", "cancel_url", "link_url", "reason", "block_state", "block_type", "flags" };
    jstring strs[] = { arid, mode, url, appName, comment, detail, extra, cancelRequestUrl, linkUrl };
    int ints[] = { reasonCode, blockState, blockType, flags };
    char nums[4][16];
    const char *vals[13];
    for (int i = 0; i < 9; i++) vals[i] = strs[i] ? (*env)->GetStringUTFChars(env, strs[i], NULL) : "";
    for (int i = 0; i < 4; i++) {
        snprintf(nums[i], sizeof nums[i], "%d", ints[i]);
        vals[9 + i] = nums[i];
    }
    const char *tpl = (*env)->GetStringUTFChars(env, template, NULL);
    buf out = { 0 };
    for (const char *p = tpl; *p;) {
        if (!strncmp(p, "<!--flag:", 9) && !(flags & atoi(p + 9))) {
            const char *q = strstr(p, "<!--/flag-->");
            if (q) {
                p = q + 12;
                continue;
            }
        }
        int i = *p == '{' ? 0 : 13;
        for (; i < 13; i++) {
            size_t n = strlen(names[i]);
            if (!strncmp(p + 1, names[i], n) && p[n + 1] == '}') break;
        }
        if (i < 13) {
            escape(&out, vals[i]);
            p += strlen(names[i]) + 2;
        } else {
            put(&out, p++, 1);
        }
    }
    put(&out, "", 1);
    (*env)->ReleaseStringUTFChars(env, template, tpl);
    for (int i = 0; i < 9; i++) if (strs[i]) (*env)->ReleaseStringUTFChars(env, strs[i], vals[i]);
    jstring r = (*env)->NewStringUTF(env, out.p);
    free(out.p);
    return r;
}
