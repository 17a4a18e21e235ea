/*
 * libSDKUtils: native part of com.zenmerel.boan.pub.SDKUtils.
 *
 * init(AssetManager) reads the asset "sdkutils.properties" (lines "key=value";
 * blank lines and lines starting with '#' or '!' are skipped) with the keys:
 *   uri    SDK server uri, answered Base64-encoded by uri()
 *   gameid game id, answered by gameID()
 *   crc    base CRC of the shipped resources, answered by crcValue()
 *   key    signing key: sign(s) = md5(s + key)
 * md5(s) is the lower-case hex MD5 of the UTF-8 bytes of s.
 * Plain JNI (JDK headers), no NDK.
 */
#include <jni.h>
#include <pthread.h>
#include <stdint.h>
#include <stdlib.h>
#include <string.h>

#define SETTINGS_FILE "sdkutils.properties"
#define VALUE_MAX 1024

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static char s_uri[VALUE_MAX];
static char s_gameid[VALUE_MAX];
static char s_crc[VALUE_MAX];
static char s_key[VALUE_MAX];

/* ---------- MD5 (RFC 1321) ---------- */

typedef struct {
    uint32_t state[4];
    uint64_t count;
    unsigned char buffer[64];
} md5_ctx;

static const uint32_t K[64] = {
    0xd76aa478, 0xe8c7b756, 0x242070db, 0xc1bdceee, 0xf57c0faf, 0x4787c62a, 0xa8304613, 0xfd469501,
    0x698098d8, 0x8b44f7af, 0xffff5bb1, 0x895cd7be, 0x6b901122, 0xfd987193, 0xa679438e, 0x49b40821,
    0xf61e2562, 0xc040b340, 0x265e5a51, 0xe9b6c7aa, 0xd62f105d, 0x02441453, 0xd8a1e681, 0xe7d3fbc8,
    0x21e1cde6, 0xc33707d6, 0xf4d50d87, 0x455a14ed, 0xa9e3e905, 0xfcefa3f8, 0x676f02d9, 0x8d2a4c8a,
    0xfffa3942, 0x8771f681, 0x6d9d6122, 0xfde5380c, 0xa4beea44, 0x4bdecfa9, 0xf6bb4b60, 0xbebfbc70,
    0x289b7ec6, 0xeaa127fa, 0xd4ef3085, 0x04881d05, 0xd9d4d039, 0xe6db99e5, 0x1fa27cf8, 0xc4ac5665,
    0xf4292244, 0x432aff97, 0xab9423a7, 0xfc93a039, 0x655b59c3, 0x8f0ccc92, 0xffeff47d, 0x85845dd1,
    0x6fa87e4f, 0xfe2ce6e0, 0xa3014314, 0x4e0811a1, 0xf7537e82, 0xbd3af235, 0x2ad7d2bb, 0xeb86d391
};

static const unsigned char R[64] = {
    7, 12, 17, 22, 7, 12, 17, 22, 7, 12, 17, 22, 7, 12, 17, 22,
    5, 9, 14, 20, 5, 9, 14, 20, 5, 9, 14, 20, 5, 9, 14, 20,
    4, 11, 16, 23, 4, 11, 16, 23, 4, 11, 16, 23, 4, 11, 16, 23,
    6, 10, 15, 21, 6, 10, 15, 21, 6, 10, 15, 21, 6, 10, 15, 21
};

static void md5_block(uint32_t state[4], const unsigned char block[64]) {
    uint32_t m[16], a = state[0], b = state[1], c = state[2], d = state[3];
    int i;
    for (i = 0; i < 16; i++) {
        m[i] = (uint32_t) block[i * 4] | ((uint32_t) block[i * 4 + 1] << 8)
               | ((uint32_t) block[i * 4 + 2] << 16) | ((uint32_t) block[i * 4 + 3] << 24);
    }
    for (i = 0; i < 64; i++) {
        uint32_t f, t;
        int g;
        if (i < 16) {
            f = (b & c) | (~b & d);
            g = i;
        } else if (i < 32) {
            f = (d & b) | (~d & c);
            g = (5 * i + 1) % 16;
        } else if (i < 48) {
            f = b ^ c ^ d;
            g = (3 * i + 5) % 16;
        } else {
            f = c ^ (b | ~d);
            g = (7 * i) % 16;
        }
        t = d;
        d = c;
        c = b;
        f = a + f + K[i] + m[g];
        b = b + ((f << R[i]) | (f >> (32 - R[i])));
        a = t;
    }
    state[0] += a;
    state[1] += b;
    state[2] += c;
    state[3] += d;
}

static void md5_init(md5_ctx *ctx) {
    ctx->state[0] = 0x67452301;
    ctx->state[1] = 0xefcdab89;
    ctx->state[2] = 0x98badcfe;
    ctx->state[3] = 0x10325476;
    ctx->count = 0;
}

static void md5_update(md5_ctx *ctx, const unsigned char *data, size_t len) {
    size_t used = (size_t) (ctx->count % 64);
    ctx->count += len;
    while (len > 0) {
        size_t n = 64 - used < len ? 64 - used : len;
        memcpy(ctx->buffer + used, data, n);
        used += n;
        data += n;
        len -= n;
        if (used == 64) {
            md5_block(ctx->state, ctx->buffer);
            used = 0;
        }
    }
}

static void md5_hex(md5_ctx *ctx, char out[33]) {
    static const char hex[] = "0123456789abcdef";
    unsigned char pad[72] = {0x80};
    uint64_t bits = ctx->count * 8;
    size_t used = (size_t) (ctx->count % 64);
    size_t padLen = used < 56 ? 56 - used : 120 - used;
    int i;
    for (i = 0; i < 8; i++) {
        pad[padLen + i] = (unsigned char) (bits >> (8 * i));
    }
    md5_update(ctx, pad, padLen + 8);
    for (i = 0; i < 16; i++) {
        unsigned char byte = (unsigned char) (ctx->state[i / 4] >> (8 * (i % 4)));
        out[i * 2] = hex[byte >> 4];
        out[i * 2 + 1] = hex[byte & 0x0f];
    }
    out[32] = '\0';
}

/* ---------- helpers ---------- */

/* UTF-8 bytes of a Java string (String.getBytes("UTF-8")), malloc'd; NULL if an exception is pending. */
static unsigned char *utf8_bytes(JNIEnv *env, jstring str, jsize *len) {
    jclass cls = (*env)->GetObjectClass(env, str);
    jmethodID getBytes = (*env)->GetMethodID(env, cls, "getBytes", "(Ljava/lang/String;)[B");
    jstring charset = (*env)->NewStringUTF(env, "UTF-8");
    jbyteArray array = (jbyteArray) (*env)->CallObjectMethod(env, str, getBytes, charset);
    unsigned char *bytes;
    if ((*env)->ExceptionCheck(env)) return NULL;
    *len = (*env)->GetArrayLength(env, array);
    bytes = (unsigned char *) malloc((size_t) *len + 1);
    (*env)->GetByteArrayRegion(env, array, 0, *len, (jbyte *) bytes);
    return bytes;
}

static jstring md5_of(JNIEnv *env, jstring str, int withKey) {
    md5_ctx ctx;
    char out[33];
    jsize len = 0;
    unsigned char *bytes;
    if (str == NULL) return NULL;
    bytes = utf8_bytes(env, str, &len);
    if (bytes == NULL) return NULL;
    md5_init(&ctx);
    md5_update(&ctx, bytes, (size_t) len);
    free(bytes);
    if (withKey) {
        pthread_mutex_lock(&lock);
        md5_update(&ctx, (const unsigned char *) s_key, strlen(s_key));
        pthread_mutex_unlock(&lock);
    }
    md5_hex(&ctx, out);
    return (*env)->NewStringUTF(env, out);
}

static jstring value_of(JNIEnv *env, const char *value) {
    jstring result;
    pthread_mutex_lock(&lock);
    result = (*env)->NewStringUTF(env, value);
    pthread_mutex_unlock(&lock);
    return result;
}

static char *trim(char *s) {
    char *end;
    while (*s == ' ' || *s == '\t' || *s == '\r') s++;
    end = s + strlen(s);
    while (end > s && (end[-1] == ' ' || end[-1] == '\t' || end[-1] == '\r')) end--;
    *end = '\0';
    return s;
}

static void set_value(char *dest, const char *value) {
    strncpy(dest, value, VALUE_MAX - 1);
    dest[VALUE_MAX - 1] = '\0';
}

static void parse_settings(char *text) {
    char *line = text;
    while (line != NULL && *line != '\0') {
        char *next = strchr(line, '\n');
        char *eq, *name, *value;
        if (next != NULL) *next++ = '\0';
        line = trim(line);
        eq = strchr(line, '=');
        if (*line != '#' && *line != '!' && eq != NULL) {
            *eq = '\0';
            name = trim(line);
            value = trim(eq + 1);
            if (strcmp(name, "uri") == 0) set_value(s_uri, value);
            else if (strcmp(name, "gameid") == 0) set_value(s_gameid, value);
            else if (strcmp(name, "crc") == 0) set_value(s_crc, value);
            else if (strcmp(name, "key") == 0) set_value(s_key, value);
        }
        line = next;
    }
}

/* ---------- natives ---------- */

JNIEXPORT void JNICALL Java_com_zenmerel_boan_pub_SDKUtils_init(JNIEnv *env, jclass clazz, jobject assetManager) {
    jclass amClass = (*env)->GetObjectClass(env, assetManager);
    jmethodID open = (*env)->GetMethodID(env, amClass, "open", "(Ljava/lang/String;)Ljava/io/InputStream;");
    jobject in = (*env)->CallObjectMethod(env, assetManager, open, (*env)->NewStringUTF(env, SETTINGS_FILE));
    jclass inClass;
    jmethodID read, close;
    jbyteArray chunk;
    char *text = NULL;
    size_t size = 0;
    jint n;
    if ((*env)->ExceptionCheck(env)) return; /* the IOException reaches the caller */
    inClass = (*env)->GetObjectClass(env, in);
    read = (*env)->GetMethodID(env, inClass, "read", "([B)I");
    close = (*env)->GetMethodID(env, inClass, "close", "()V");
    chunk = (*env)->NewByteArray(env, 4096);
    while ((n = (*env)->CallIntMethod(env, in, read, chunk)) != -1 && !(*env)->ExceptionCheck(env)) {
        if (n <= 0) continue;
        text = (char *) realloc(text, size + (size_t) n + 1);
        (*env)->GetByteArrayRegion(env, chunk, 0, n, (jbyte *) (text + size));
        size += (size_t) n;
    }
    if ((*env)->ExceptionCheck(env)) {
        free(text);
        return;
    }
    (*env)->CallVoidMethod(env, in, close);
    if (text == NULL) return;
    text[size] = '\0';
    pthread_mutex_lock(&lock);
    parse_settings(text);
    pthread_mutex_unlock(&lock);
    free(text);
}

JNIEXPORT jstring JNICALL Java_com_zenmerel_boan_pub_SDKUtils_sign(JNIEnv *env, jclass clazz, jstring str) {
    return md5_of(env, str, 1);
}

JNIEXPORT jstring JNICALL Java_com_zenmerel_boan_pub_SDKUtils_md5(JNIEnv *env, jclass clazz, jstring str) {
    return md5_of(env, str, 0);
}

JNIEXPORT jstring JNICALL Java_com_zenmerel_boan_pub_SDKUtils_uri(JNIEnv *env, jclass clazz) {
    static const char table[] = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";
    char out[(VALUE_MAX + 2) / 3 * 4 + 1];
    size_t len, i, o = 0;
    pthread_mutex_lock(&lock);
    len = strlen(s_uri);
    for (i = 0; i < len; i += 3) {
        uint32_t v = (uint32_t) (unsigned char) s_uri[i] << 16;
        if (i + 1 < len) v |= (uint32_t) (unsigned char) s_uri[i + 1] << 8;
        if (i + 2 < len) v |= (uint32_t) (unsigned char) s_uri[i + 2];
        out[o++] = table[(v >> 18) & 63];
        out[o++] = table[(v >> 12) & 63];
        out[o++] = i + 1 < len ? table[(v >> 6) & 63] : '=';
        out[o++] = i + 2 < len ? table[v & 63] : '=';
    }
    out[o] = '\0';
    pthread_mutex_unlock(&lock);
    return (*env)->NewStringUTF(env, out);
}

JNIEXPORT jstring JNICALL Java_com_zenmerel_boan_pub_SDKUtils_crcValue(JNIEnv *env, jclass clazz) {
    return value_of(env, s_crc);
}

JNIEXPORT jstring JNICALL Java_com_zenmerel_boan_pub_SDKUtils_gameID(JNIEnv *env, jclass clazz) {
    return value_of(env, s_gameid);
}
