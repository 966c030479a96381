/*
 * frondlink.c: a stand-in for libfrondlink, the link library the Frond app loads
 * (System.loadLibrary("frondlink") in LinkNative.kt). It was written for this project from the
 * app's own calls (LinkNative.kt and its callers LinkEngine.kt, LinkStore.kt, LinkWire.kt,
 * LinkText.kt). Keys, hashing and encryption are handed to libsodium. It only transforms
 * buffers: the caller moves the bytes, nothing here opens a socket.
 *
 * Keys: a secret is 32 random bytes, its public key is the X25519 point of it.
 *
 * Frames: u16 big-endian length, then the body. Plain bodies start "FRL", version 1, a type
 * letter: 'P' pairing request (LinkWire), 'R' refusal (reason byte), 'N' link handshake,
 * 'K' / 'C' / 'E' pairing exchange. After the handshake every link body is ChaCha20-Poly1305
 * (IETF) with a per-direction key and a counting nonce.
 *
 * Link handshake (the dialer knows the answerer's id and key, the answerer holds a table of
 * id ‖ key for every paired peer):
 *   1 dialer -> answerer  N: id_i, id_r, E_i, seal(k1, S_i); k1 from DH(e_i, S_r)
 *   2 answerer -> dialer  N: E_r, then a sealed hello (name); keys from k1, DH(e_r, E_i),
 *                         DH(e_r, S_i), so each side proves its static secret
 *   3 dialer -> answerer  sealed hello (name); both ends are UP.
 * The answerer refuses an unknown dialer ('R' 2, UNKNOWN_PEER on the dialer), a dialer that
 * holds a stale key for it ('R' 3, KEY_CHANGED on the dialer) and a dialer whose key differs
 * from its table (KEY_CHANGED on the answerer, 'R' 2 to the dialer).
 *
 * Sealed messages: 'H' hello, 'p'/'q' ping and pong, 'C' close, 'r' radio choice, and the mux:
 * 'O' open, 'A' accept, 'W' waiting, 'B' busy, 'D' data, 'K' credit, 'X' close, 'S' state.
 * Channel ids are odd for the dialer's opens and even for the answerer's; a channel starts
 * with WINDOW bytes of credit, which the receiver hands back with muxConsumed.
 *
 * Pairing by code (CPace-like, on ristretto255): both ends derive a point G from the six
 * digits and send Y = a·G ('K', the dialer first), and derive keys from a·Y_peer and both
 * shares. The dialer sends its id ‖ key ‖ name sealed under its key ('C'); only when that
 * opens does the answerer send its own. A wrong code cannot open the seal: WRONG_CODE, the
 * code window loses a try, and the dialer hears it in an 'E' frame (LOCKED_OUT on the last).
 */
#include <jni.h>
#include <sodium.h>
#include <stdint.h>
#include <stdlib.h>
#include <string.h>

/* Numbering shared with LinkWire's enums: the orders must match. */
enum { FF_NEED_MORE, FF_NOISE, FF_PAIR, FF_BAD_VERSION, FF_GARBAGE };
enum { PR_PENDING, PR_PAIRED, PR_WRONG_CODE, PR_EXPIRED, PR_LOCKED_OUT, PR_VERSION, PR_PROTOCOL, PR_TIMEOUT };
enum { EV_OPEN_REQUEST, EV_ACCEPTED, EV_WAITING, EV_BUSY, EV_DATA, EV_CLOSED, EV_STATE };
enum { LE_NONE, LE_CLOSED, LE_PROTOCOL, LE_DECRYPT, LE_VERSION, LE_UNKNOWN_PEER, LE_KEY_CHANGED, LE_TIMEOUT };
enum { LS_HANDSHAKE, LS_HELLO, LS_UP, LS_DOWN };

/* Refusal reasons in 'R' frames (1 and 7 are LinkWire's). */
enum { RF_VERSION = 1, RF_UNKNOWN_PEER = 2, RF_KEY_CHANGED = 3, RF_NOT_ME = 4, RF_NOT_PAIRING = 7, RF_PROTOCOL = 8 };

enum { CH_OPENING, CH_REQUESTED, CH_OPEN };

#define WIRE_VERSION 1
#define WINDOW 65536u
#define DATA_CHUNK 16384
#define HANDSHAKE_MS 15000
#define PING_MS 5000
#define LINK_IDLE_MS 30000
#define CODE_TRIES 3
#define CODE_MS 120000
#define PAIR_DIAL_MS 30000
#define TAG crypto_aead_chacha20poly1305_ietf_ABYTES

/* ---- byte buffers ---- */

typedef struct { uint8_t *p; size_t n, cap; } buf_t;

static void put(buf_t *b, const void *d, size_t n)
{
    if (b->n + n > b->cap) {
        size_t cap = b->cap ? b->cap : 256;
        while (cap < b->n + n) cap *= 2;
        b->p = realloc(b->p, cap);
        if (!b->p) abort();
        b->cap = cap;
    }
    if (n) { if (d) memcpy(b->p + b->n, d, n); else memset(b->p + b->n, 0, n); }   /* NULL reserves room */
    b->n += n;
}

static void put8(buf_t *b, int v) { uint8_t c = (uint8_t)v; put(b, &c, 1); }
static void put16(buf_t *b, int v) { put8(b, v >> 8); put8(b, v); }
static void put64(buf_t *b, int64_t v) { for (int i = 56; i >= 0; i -= 8) put8(b, (int)(v >> i)); }

static void putstr8(buf_t *b, const uint8_t *s, size_t n)
{
    if (n > 255) n = 255;
    put8(b, (int)n);
    put(b, s, n);
}

static void drop(buf_t *b, size_t n)
{
    if (n >= b->n) { b->n = 0; return; }
    memmove(b->p, b->p + n, b->n - n);
    b->n -= n;
}

static void wipe(buf_t *b) { free(b->p); memset(b, 0, sizeof *b); }

static int get16(const uint8_t *p) { return (p[0] << 8) | p[1]; }
static int64_t get64(const uint8_t *p) { uint64_t v = 0; for (int i = 0; i < 8; i++) v = (v << 8) | p[i]; return (int64_t)v; }

/* A bounds-checked reader over a message. */
typedef struct { const uint8_t *p; size_t n, at; int ok; } rd_t;

static const uint8_t *take(rd_t *r, size_t n)
{
    if (!r->ok || r->n - r->at < n) { r->ok = 0; return NULL; }
    r->at += n;
    return r->p + r->at - n;
}

static int take8(rd_t *r) { const uint8_t *p = take(r, 1); return p ? p[0] : 0; }
static int take16(rd_t *r) { const uint8_t *p = take(r, 2); return p ? get16(p) : 0; }

/* ---- frames and hashing ---- */

/* A plain frame: length, "FRL", version, type, payload. */
static void plain_frame(buf_t *out, char type, const void *payload, size_t n)
{
    put16(out, (int)(5 + n));
    put(out, "FRL", 3);
    put8(out, WIRE_VERSION);
    put8(out, type);
    put(out, payload, n);
}

static int is_plain(const uint8_t *b, size_t n) { return n >= 5 && memcmp(b, "FRL", 3) == 0; }

typedef crypto_generichash_state hash_t;

static void h_start(hash_t *h, const char *label)
{
    crypto_generichash_init(h, NULL, 0, 32);
    crypto_generichash_update(h, (const uint8_t *)label, strlen(label) + 1);
}

static void h_add(hash_t *h, const void *p, size_t n) { crypto_generichash_update(h, p, n); }
static void h_end(hash_t *h, uint8_t out[32]) { crypto_generichash_final(h, out, 32); }

static void derive(uint8_t out[32], const char *label, const uint8_t key[32])
{
    hash_t h;
    h_start(&h, label);
    h_add(&h, key, 32);
    h_end(&h, out);
}

/* ---- JNI helpers ---- */

static uint8_t *jcopy(JNIEnv *env, jbyteArray a, size_t *n)
{
    size_t len = a ? (size_t)(*env)->GetArrayLength(env, a) : 0;
    uint8_t *p = malloc(len + 1);
    if (!p) abort();
    if (len) (*env)->GetByteArrayRegion(env, a, 0, (jsize)len, (jbyte *)p);
    *n = len;
    return p;
}

static int jfixed(JNIEnv *env, jbyteArray a, uint8_t *out, size_t want)
{
    if (!a || (size_t)(*env)->GetArrayLength(env, a) != want) return 0;
    (*env)->GetByteArrayRegion(env, a, 0, (jsize)want, (jbyte *)out);
    return 1;
}

static jbyteArray jbytes(JNIEnv *env, const void *p, size_t n)
{
    jbyteArray a = (*env)->NewByteArray(env, (jsize)n);
    if (a && n) (*env)->SetByteArrayRegion(env, a, 0, (jsize)n, (const jbyte *)p);
    return a;
}

#define JNI(ret, name) JNIEXPORT ret JNICALL Java_com_rm_frond_LinkNative_##name

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *vm, void *reserved)
{
    (void)vm; (void)reserved;
    return sodium_init() < 0 ? JNI_ERR : JNI_VERSION_1_6;
}

/* ---- keys ---- */

JNI(jbyteArray, newSecret)(JNIEnv *env, jclass cls)
{
    uint8_t s[32];
    randombytes_buf(s, sizeof s);
    jbyteArray a = jbytes(env, s, sizeof s);
    sodium_memzero(s, sizeof s);
    return a;
}

JNI(jbyteArray, randomBytes)(JNIEnv *env, jclass cls, jint n)
{
    if (n < 0) n = 0;
    uint8_t *p = malloc((size_t)n + 1);
    if (!p) abort();
    randombytes_buf(p, (size_t)n);
    jbyteArray a = jbytes(env, p, (size_t)n);
    free(p);
    return a;
}

/* ---- first frames ---- */

JNI(jint, peekFirstFrame)(JNIEnv *env, jclass cls, jbyteArray data)
{
    uint8_t b[7];
    jsize n = data ? (*env)->GetArrayLength(env, data) : 0;
    if (n > 7) n = 7;
    if (n) (*env)->GetByteArrayRegion(env, data, 0, n, (jbyte *)b);
    if (n < 2) return FF_NEED_MORE;
    if (get16(b) < 5) return FF_GARBAGE;
    for (int i = 0; i < 3 && 2 + i < n; i++)
        if (b[2 + i] != (uint8_t)"FRL"[i]) return FF_GARBAGE;
    if (n < 7) return FF_NEED_MORE;
    if (b[5] != WIRE_VERSION) return FF_BAD_VERSION;
    if (b[6] == 'N') return FF_NOISE;
    if (b[6] == 'P') return FF_PAIR;
    return FF_GARBAGE;
}

JNI(jbyteArray, refuseFrame)(JNIEnv *env, jclass cls, jint reason)
{
    buf_t out = {0};
    uint8_t r = (uint8_t)reason;
    plain_frame(&out, 'R', &r, 1);
    jbyteArray a = jbytes(env, out.p, out.n);
    wipe(&out);
    return a;
}

/* ---- links ---- */

typedef struct { uint16_t id; uint8_t kind, st; uint32_t credit; } chan_t;

typedef struct {
    int dialer, state, error;
    uint8_t s[32], S[32], id[16];          /* our secret, public key and id */
    uint8_t e[32], E[32];                  /* our ephemeral pair */
    uint8_t peer_id[16], peer_S[32];
    int have_peer_id;
    uint8_t h0[32], k1[32];
    uint8_t ktx[32], krx[32];
    uint64_t ntx, nrx;
    buf_t name, peer_name, table;
    int have_peer_name;
    buf_t in, out, events, radio;
    int64_t created, answered, last_rx, last_ping, rtt;
    chan_t *ch;
    size_t nch;
    uint16_t next_ch;
} link_t;

static link_t *L(jlong h) { return (link_t *)(intptr_t)h; }

static void link_down(link_t *l, int error, int refusal)
{
    if (l->state == LS_DOWN) return;
    if (refusal) { uint8_t r = (uint8_t)refusal; plain_frame(&l->out, 'R', &r, 1); }
    l->state = LS_DOWN;
    l->error = error;
    free(l->ch); l->ch = NULL; l->nch = 0;
}

static void nonce_of(uint8_t nonce[12], uint64_t n)
{
    memset(nonce, 0, 12);
    for (int i = 0; i < 8; i++) nonce[4 + i] = (uint8_t)(n >> (56 - 8 * i));
}

/* Seal one message as one frame. */
static void seal(link_t *l, const buf_t *m)
{
    uint8_t nonce[12];
    unsigned long long clen;
    size_t at;
    nonce_of(nonce, l->ntx++);
    put16(&l->out, (int)(m->n + TAG));
    at = l->out.n;
    put(&l->out, NULL, m->n + TAG);
    crypto_aead_chacha20poly1305_ietf_encrypt(l->out.p + at, &clen, m->p, m->n, NULL, 0, NULL, nonce, l->ktx);
}

/* A message of the given type with a channel number; the caller adds the rest. */
static void msg(buf_t *m, char type, int ch)
{
    m->n = 0;
    put8(m, type);
    if (ch >= 0) put16(m, ch);
}

static void send_msg(link_t *l, buf_t *m) { seal(l, m); wipe(m); }

static void event(link_t *l, int kind, int ch, int chkind, int code,
                  const uint8_t *m, size_t mn, const uint8_t *d, size_t dn,
                  const uint8_t *data, size_t datan)
{
    buf_t e = {0};
    put8(&e, kind); put16(&e, ch); put8(&e, chkind); put8(&e, code);
    putstr8(&e, m, mn); putstr8(&e, d, dn);
    put(&e, data, datan);
    uint32_t n = (uint32_t)e.n;
    put(&l->events, &n, sizeof n);
    put(&l->events, e.p, e.n);
    wipe(&e);
}

static chan_t *chan(link_t *l, int id)
{
    for (size_t i = 0; i < l->nch; i++) if (l->ch[i].id == id) return &l->ch[i];
    return NULL;
}

static chan_t *chan_add(link_t *l, int id, int kind, int st)
{
    l->ch = realloc(l->ch, (l->nch + 1) * sizeof *l->ch);
    if (!l->ch) abort();
    chan_t *c = &l->ch[l->nch++];
    c->id = (uint16_t)id; c->kind = (uint8_t)kind; c->st = (uint8_t)st; c->credit = 0;
    return c;
}

static void chan_remove(link_t *l, chan_t *c)
{
    *c = l->ch[--l->nch];
}

static void send_hello(link_t *l)
{
    buf_t m = {0};
    msg(&m, 'H', -1);
    put(&m, l->name.p, l->name.n);
    send_msg(l, &m);
}

static void send_ping(link_t *l, char type, int64_t stamp)
{
    buf_t m = {0};
    msg(&m, type, -1);
    put64(&m, stamp);
    send_msg(l, &m);
}

/* Transport keys from everything the handshake agreed. */
static void finish_keys(link_t *l, const uint8_t S_i[32], const uint8_t E_r[32],
                        const uint8_t dh2[32], const uint8_t dh3[32])
{
    uint8_t K[32];
    hash_t h;
    h_start(&h, "FRL link K");
    h_add(&h, l->h0, 32); h_add(&h, l->k1, 32); h_add(&h, S_i, 32);
    h_add(&h, E_r, 32); h_add(&h, dh2, 32); h_add(&h, dh3, 32);
    h_end(&h, K);
    derive(l->dialer ? l->ktx : l->krx, "FRL i2r", K);
    derive(l->dialer ? l->krx : l->ktx, "FRL r2i", K);
    sodium_memzero(K, sizeof K);
    sodium_memzero(l->e, sizeof l->e);
    l->state = LS_HELLO;
}

static void first_keys(link_t *l, const uint8_t id_i[16], const uint8_t id_r[16],
                       const uint8_t E_i[32], const uint8_t S_r[32], const uint8_t dh1[32])
{
    hash_t h;
    h_start(&h, "FRL link h0");
    h_add(&h, id_i, 16); h_add(&h, id_r, 16); h_add(&h, E_i, 32); h_add(&h, S_r, 32);
    h_end(&h, l->h0);
    h_start(&h, "FRL link k1");
    h_add(&h, l->h0, 32); h_add(&h, dh1, 32);
    h_end(&h, l->k1);
}

/* The answerer reads the dialer's first frame. */
static void answer_first(link_t *l, const uint8_t *b, size_t n, int64_t now)
{
    static const uint8_t zero[12];
    uint8_t dh[32], S_i[32], dh2[32], dh3[32];
    const uint8_t *known = NULL;
    if (n != 5 + 16 + 16 + 32 + 32 + TAG) { link_down(l, LE_PROTOCOL, RF_PROTOCOL); return; }
    const uint8_t *id_i = b + 5, *id_r = b + 21, *E_i = b + 37, *box = b + 69;
    memcpy(l->peer_id, id_i, 16);
    l->have_peer_id = 1;
    if (memcmp(id_r, l->id, 16) != 0) { link_down(l, LE_PROTOCOL, RF_NOT_ME); return; }
    for (size_t at = 0; at + 48 <= l->table.n; at += 48)
        if (memcmp(l->table.p + at, id_i, 16) == 0) known = l->table.p + at + 16;
    if (!known) { link_down(l, LE_UNKNOWN_PEER, RF_UNKNOWN_PEER); return; }
    if (crypto_scalarmult(dh, l->s, E_i) != 0) { link_down(l, LE_PROTOCOL, RF_PROTOCOL); return; }
    first_keys(l, id_i, l->id, E_i, l->S, dh);
    if (crypto_aead_chacha20poly1305_ietf_decrypt(S_i, NULL, NULL, box, 32 + TAG, l->h0, 32, zero, l->k1) != 0) {
        link_down(l, LE_DECRYPT, RF_KEY_CHANGED);
        return;
    }
    memcpy(l->peer_S, S_i, 32);
    if (sodium_memcmp(S_i, known, 32) != 0) { link_down(l, LE_KEY_CHANGED, RF_UNKNOWN_PEER); return; }
    randombytes_buf(l->e, 32);
    crypto_scalarmult_base(l->E, l->e);
    if (crypto_scalarmult(dh2, l->e, E_i) != 0 || crypto_scalarmult(dh3, l->e, S_i) != 0) {
        link_down(l, LE_PROTOCOL, RF_PROTOCOL);
        return;
    }
    plain_frame(&l->out, 'N', l->E, 32);
    l->answered = now;
    finish_keys(l, S_i, l->E, dh2, dh3);
    send_hello(l);
}

/* The dialer reads the answer: its ephemeral key, or a refusal. */
static void dial_answer(link_t *l, const uint8_t *b, size_t n)
{
    uint8_t dh2[32], dh3[32];
    if (n != 5 + 32) { link_down(l, LE_PROTOCOL, 0); return; }
    if (crypto_scalarmult(dh2, l->e, b + 5) != 0 || crypto_scalarmult(dh3, l->s, b + 5) != 0) {
        link_down(l, LE_PROTOCOL, 0);
        return;
    }
    finish_keys(l, l->S, b + 5, dh2, dh3);
    send_hello(l);
}

static void plain_in(link_t *l, const uint8_t *b, size_t n, int64_t now)
{
    if (!is_plain(b, n)) { link_down(l, LE_PROTOCOL, l->dialer ? 0 : RF_PROTOCOL); return; }
    if (b[4] == 'R') {
        int reason = n > 5 ? b[5] : RF_PROTOCOL;
        link_down(l, reason == RF_VERSION ? LE_VERSION : reason == RF_UNKNOWN_PEER ? LE_UNKNOWN_PEER
                     : reason == RF_KEY_CHANGED ? LE_KEY_CHANGED : reason == RF_PROTOCOL ? LE_PROTOCOL
                     : LE_CLOSED, 0);
        return;
    }
    if (b[3] != WIRE_VERSION) { link_down(l, LE_VERSION, l->dialer ? 0 : RF_VERSION); return; }
    if (b[4] != 'N') { link_down(l, LE_PROTOCOL, l->dialer ? 0 : RF_PROTOCOL); return; }
    if (l->dialer) dial_answer(l, b, n); else answer_first(l, b, n, now);
}

static void sealed_in(link_t *l, const uint8_t *b, size_t n, int64_t now)
{
    uint8_t nonce[12];
    unsigned long long mn;
    if (n < TAG) { link_down(l, LE_DECRYPT, 0); return; }
    uint8_t *m = malloc(n);
    if (!m) abort();
    nonce_of(nonce, l->nrx);
    if (crypto_aead_chacha20poly1305_ietf_decrypt(m, &mn, NULL, b, n, NULL, 0, nonce, l->krx) != 0) {
        free(m);
        link_down(l, LE_DECRYPT, 0);
        return;
    }
    l->nrx++;
    l->last_rx = now;
    rd_t r = { m, (size_t)mn, 1, 1 };
    int type = mn ? m[0] : 0;
    if (l->state == LS_HELLO) {
        if (type != 'H') { free(m); link_down(l, type == 'C' ? LE_CLOSED : LE_PROTOCOL, 0); return; }
        buf_t name = {0};
        put(&name, m + 1, (size_t)mn - 1);
        wipe(&l->peer_name);
        l->peer_name = name;
        l->have_peer_name = 1;
        l->state = LS_UP;
        /* The handshake took about two round trips for the dialer (connect, then the answer)
         * and one for the answerer since it answered; a ping follows at once for a true figure. */
        l->rtt = l->dialer ? (now - l->created) / 2 : now - l->answered;
        if (l->rtt < 0) l->rtt = 0;
        l->last_ping = now;
        send_ping(l, 'p', now);
        free(m);
        return;
    }
    int ch = 0;
    chan_t *c = NULL;
    if (type && strchr("OAWBDKXS", type)) { ch = take16(&r); c = chan(l, ch); }
    if (!r.ok) { free(m); link_down(l, LE_PROTOCOL, 0); return; }
    switch (type) {
    case 'p':
    case 'q': {
        const uint8_t *p = take(&r, 8);
        if (!p) break;
        if (type == 'p') send_ping(l, 'q', get64(p));
        else if (now >= get64(p)) l->rtt = now - get64(p);
        break;
    }
    case 'C':
        link_down(l, LE_CLOSED, 0);
        break;
    case 'r': {
        const uint8_t *p = take(&r, 9);
        if (p) put(&l->radio, p, 9);
        break;
    }
    case 'O': {
        int kind = take8(&r);
        int mlen = take8(&r); const uint8_t *mach = take(&r, (size_t)mlen);
        int dlen = take8(&r); const uint8_t *dev = take(&r, (size_t)dlen);
        if (!r.ok || ch == 0 || (ch & 1) == (l->dialer ? 1 : 0)) { link_down(l, LE_PROTOCOL, 0); break; }
        if (c) break;
        chan_add(l, ch, kind, CH_REQUESTED);
        event(l, EV_OPEN_REQUEST, ch, kind, 0, mach, (size_t)mlen, dev, (size_t)dlen, NULL, 0);
        break;
    }
    case 'A':
    case 'B': {
        int mlen = take8(&r); const uint8_t *mach = take(&r, (size_t)mlen);
        int dlen = take8(&r); const uint8_t *dev = take(&r, (size_t)dlen);
        if (!r.ok || !c || c->st != CH_OPENING) break;
        int kind = c->kind;
        if (type == 'A') { c->st = CH_OPEN; c->credit = WINDOW; }
        else chan_remove(l, c);
        event(l, type == 'A' ? EV_ACCEPTED : EV_BUSY, ch, kind, 0, mach, (size_t)mlen, dev, (size_t)dlen, NULL, 0);
        break;
    }
    case 'W':
        if (c && c->st == CH_OPENING) event(l, EV_WAITING, ch, c->kind, 0, NULL, 0, NULL, 0, NULL, 0);
        break;
    case 'D':
        if (c && c->st == CH_OPEN) event(l, EV_DATA, ch, c->kind, 0, NULL, 0, NULL, 0, m + r.at, (size_t)mn - r.at);
        break;
    case 'K': {
        const uint8_t *p = take(&r, 4);
        if (!p || !c) break;
        uint32_t add = ((uint32_t)p[0] << 24) | ((uint32_t)p[1] << 16) | ((uint32_t)p[2] << 8) | p[3];
        c->credit = c->credit + add > 16u * WINDOW ? 16u * WINDOW : c->credit + add;
        break;
    }
    case 'X': {
        int reason = take8(&r);
        if (!c) break;
        int kind = c->kind;
        chan_remove(l, c);
        event(l, EV_CLOSED, ch, kind, reason, NULL, 0, NULL, 0, NULL, 0);
        break;
    }
    case 'S': {
        int st = take8(&r);
        if (r.ok && c) event(l, EV_STATE, ch, c->kind, st, NULL, 0, NULL, 0, NULL, 0);
        break;
    }
    default:
        break;  /* a message this side doesn't know is skipped */
    }
    free(m);
}

static link_t *link_new(JNIEnv *env, jbyteArray secret, jbyteArray id, jbyteArray name, jlong now)
{
    link_t *l = calloc(1, sizeof *l);
    if (!l) abort();
    size_t n;
    uint8_t *p = jcopy(env, name, &n);
    put(&l->name, p, n > 255 ? 255 : n);
    free(p);
    l->created = l->last_rx = l->last_ping = now;
    if (!jfixed(env, secret, l->s, 32) || !jfixed(env, id, l->id, 16)) { link_down(l, LE_PROTOCOL, 0); return l; }
    crypto_scalarmult_base(l->S, l->s);
    return l;
}

JNI(jlong, linkDialUtf8)(JNIEnv *env, jclass cls, jbyteArray secret, jbyteArray id, jbyteArray name,
                         jbyteArray peerId, jbyteArray peerKey, jlong now)
{
    static const uint8_t zero[12];
    uint8_t dh1[32];
    link_t *l = link_new(env, secret, id, name, now);
    l->dialer = 1;
    l->next_ch = 1;
    if (l->state == LS_DOWN) return (jlong)(intptr_t)l;
    if (!jfixed(env, peerId, l->peer_id, 16) || !jfixed(env, peerKey, l->peer_S, 32)) {
        link_down(l, LE_PROTOCOL, 0);
        return (jlong)(intptr_t)l;
    }
    l->have_peer_id = 1;
    randombytes_buf(l->e, 32);
    crypto_scalarmult_base(l->E, l->e);
    if (crypto_scalarmult(dh1, l->e, l->peer_S) != 0) { link_down(l, LE_KEY_CHANGED, 0); return (jlong)(intptr_t)l; }
    first_keys(l, l->id, l->peer_id, l->E, l->peer_S, dh1);
    uint8_t body[16 + 16 + 32 + 32 + TAG];
    memcpy(body, l->id, 16);
    memcpy(body + 16, l->peer_id, 16);
    memcpy(body + 32, l->E, 32);
    crypto_aead_chacha20poly1305_ietf_encrypt(body + 64, NULL, l->S, 32, l->h0, 32, NULL, zero, l->k1);
    plain_frame(&l->out, 'N', body, sizeof body);
    return (jlong)(intptr_t)l;
}

JNI(jlong, linkAnswerUtf8)(JNIEnv *env, jclass cls, jbyteArray secret, jbyteArray id, jbyteArray name,
                           jbyteArray paired, jlong now)
{
    link_t *l = link_new(env, secret, id, name, now);
    l->next_ch = 2;
    size_t n;
    uint8_t *p = jcopy(env, paired, &n);
    put(&l->table, p, n - n % 48);
    free(p);
    return (jlong)(intptr_t)l;
}

JNI(void, linkFree)(JNIEnv *env, jclass cls, jlong h)
{
    link_t *l = L(h);
    if (!l) return;
    wipe(&l->name); wipe(&l->peer_name); wipe(&l->table);
    wipe(&l->in); wipe(&l->out); wipe(&l->events); wipe(&l->radio);
    free(l->ch);
    sodium_memzero(l, sizeof *l);
    free(l);
}

JNI(void, linkReceive)(JNIEnv *env, jclass cls, jlong h, jbyteArray data, jint n, jlong now)
{
    link_t *l = L(h);
    if (!l || l->state == LS_DOWN || !data || n <= 0) return;
    if (n > (*env)->GetArrayLength(env, data)) n = (*env)->GetArrayLength(env, data);
    size_t at = l->in.n;
    put(&l->in, NULL, (size_t)n);
    (*env)->GetByteArrayRegion(env, data, 0, n, (jbyte *)l->in.p + at);
    while (l->state != LS_DOWN && l->in.n >= 2) {
        size_t len = (size_t)get16(l->in.p);
        if (l->in.n < 2 + len) break;
        if (l->state == LS_HANDSHAKE) plain_in(l, l->in.p + 2, len, now);
        else sealed_in(l, l->in.p + 2, len, now);
        drop(&l->in, 2 + len);
    }
    if (l->state == LS_DOWN) l->in.n = 0;
}

JNI(void, linkTick)(JNIEnv *env, jclass cls, jlong h, jlong now)
{
    link_t *l = L(h);
    if (!l || l->state == LS_DOWN) return;
    if (l->state != LS_UP) {
        if (now - l->created > HANDSHAKE_MS) link_down(l, LE_TIMEOUT, 0);
        return;
    }
    if (now - l->last_rx > LINK_IDLE_MS) { link_down(l, LE_TIMEOUT, 0); return; }
    if (now - l->last_ping >= PING_MS) { l->last_ping = now; send_ping(l, 'p', now); }
}

JNI(void, linkClose)(JNIEnv *env, jclass cls, jlong h, jint reason)
{
    link_t *l = L(h);
    if (!l || l->state == LS_DOWN) return;
    if (l->state == LS_HELLO || l->state == LS_UP) {
        buf_t m = {0};
        msg(&m, 'C', -1);
        put8(&m, reason);
        send_msg(l, &m);
    }
    link_down(l, LE_CLOSED, 0);
}

JNI(jint, linkState)(JNIEnv *env, jclass cls, jlong h) { return L(h) ? L(h)->state : LS_DOWN; }
JNI(jint, linkError)(JNIEnv *env, jclass cls, jlong h) { return L(h) ? L(h)->error : LE_CLOSED; }
JNI(jlong, linkRtt)(JNIEnv *env, jclass cls, jlong h) { return L(h) ? L(h)->rtt : 0; }
JNI(jboolean, linkHasOutput)(JNIEnv *env, jclass cls, jlong h) { return L(h) && L(h)->out.n > 0; }

JNI(jbyteArray, linkPeerId)(JNIEnv *env, jclass cls, jlong h)
{
    link_t *l = L(h);
    return l && l->have_peer_id ? jbytes(env, l->peer_id, 16) : NULL;
}

JNI(jbyteArray, linkPeerNameUtf8)(JNIEnv *env, jclass cls, jlong h)
{
    link_t *l = L(h);
    return l && l->have_peer_name ? jbytes(env, l->peer_name.p, l->peer_name.n) : NULL;
}

JNI(jbyteArray, linkTakeOutput)(JNIEnv *env, jclass cls, jlong h, jint max)
{
    link_t *l = L(h);
    if (!l) return jbytes(env, NULL, 0);
    size_t n = max <= 0 || (size_t)max > l->out.n ? l->out.n : (size_t)max;
    jbyteArray a = jbytes(env, l->out.p, n);
    drop(&l->out, n);
    return a;
}

JNI(void, linkSendRadio)(JNIEnv *env, jclass cls, jlong h, jboolean holds, jlong at)
{
    link_t *l = L(h);
    if (!l || l->state != LS_UP) return;
    buf_t m = {0};
    msg(&m, 'r', -1);
    put8(&m, holds ? 1 : 0);
    put64(&m, at);
    send_msg(l, &m);
}

JNI(jlongArray, linkNextRadio)(JNIEnv *env, jclass cls, jlong h)
{
    link_t *l = L(h);
    if (!l || l->radio.n < 9) return NULL;
    jlong v[2] = { l->radio.p[0] ? 1 : 0, get64(l->radio.p + 1) };
    drop(&l->radio, 9);
    jlongArray a = (*env)->NewLongArray(env, 2);
    if (a) (*env)->SetLongArrayRegion(env, a, 0, 2, v);
    return a;
}

/* ---- channel mux ---- */

JNI(jint, muxOpenUtf8)(JNIEnv *env, jclass cls, jlong h, jint kind, jbyteArray machine, jbyteArray device)
{
    link_t *l = L(h);
    if (!l || l->state != LS_UP || kind < 1 || kind > 255) return 0;
    int id = 0;
    for (int tries = 0; tries < 32768 && !id; tries++) {
        int c = l->next_ch;
        l->next_ch = (uint16_t)(c + 2);
        if (l->next_ch < 3) l->next_ch = l->dialer ? 1 : 2;
        if (!chan(l, c)) id = c;
    }
    if (!id) return 0;
    chan_add(l, id, kind, CH_OPENING);
    size_t mn, dn;
    uint8_t *m = jcopy(env, machine, &mn), *d = jcopy(env, device, &dn);
    buf_t b = {0};
    msg(&b, 'O', id);
    put8(&b, kind);
    putstr8(&b, m, mn);
    putstr8(&b, d, dn);
    send_msg(l, &b);
    free(m); free(d);
    return id;
}

/* Answer an open request: 'A' accept, 'B' busy or 'W' waiting. */
static jboolean answer_open(JNIEnv *env, jlong h, jint ch, char type, jbyteArray machine, jbyteArray device)
{
    link_t *l = L(h);
    chan_t *c = l && l->state == LS_UP ? chan(l, ch) : NULL;
    if (!c || c->st != CH_REQUESTED) return JNI_FALSE;
    buf_t b = {0};
    msg(&b, type, ch);
    if (type != 'W') {
        size_t mn, dn;
        uint8_t *m = jcopy(env, machine, &mn), *d = jcopy(env, device, &dn);
        putstr8(&b, m, mn);
        putstr8(&b, d, dn);
        free(m); free(d);
    }
    send_msg(l, &b);
    if (type == 'A') { c->st = CH_OPEN; c->credit = WINDOW; }
    if (type == 'B') chan_remove(l, c);
    return JNI_TRUE;
}

JNI(jboolean, muxWaiting)(JNIEnv *env, jclass cls, jlong h, jint ch)
{
    return answer_open(env, h, ch, 'W', NULL, NULL);
}

JNI(jboolean, muxAcceptUtf8)(JNIEnv *env, jclass cls, jlong h, jint ch, jbyteArray machine, jbyteArray device)
{
    return answer_open(env, h, ch, 'A', machine, device);
}

JNI(jboolean, muxBusyUtf8)(JNIEnv *env, jclass cls, jlong h, jint ch, jbyteArray machine, jbyteArray device)
{
    return answer_open(env, h, ch, 'B', machine, device);
}

JNI(jint, muxSend)(JNIEnv *env, jclass cls, jlong h, jint ch, jbyteArray data, jint offset, jint n)
{
    link_t *l = L(h);
    chan_t *c = l && l->state == LS_UP ? chan(l, ch) : NULL;
    if (!c || c->st != CH_OPEN || !data || offset < 0 || n <= 0) return 0;
    jsize len = (*env)->GetArrayLength(env, data);
    if (offset > len) return 0;
    if (n > len - offset) n = len - offset;
    if ((uint32_t)n > c->credit) n = (jint)c->credit;
    for (jint done = 0; done < n;) {
        jint part = n - done > DATA_CHUNK ? DATA_CHUNK : n - done;
        buf_t b = {0};
        msg(&b, 'D', ch);
        size_t at = b.n;
        put(&b, NULL, (size_t)part);
        (*env)->GetByteArrayRegion(env, data, offset + done, part, (jbyte *)b.p + at);
        send_msg(l, &b);
        done += part;
    }
    c->credit -= (uint32_t)n;
    return n;
}

JNI(void, muxConsumed)(JNIEnv *env, jclass cls, jlong h, jint ch, jint n)
{
    link_t *l = L(h);
    if (!l || l->state != LS_UP || n <= 0 || !chan(l, ch)) return;
    buf_t b = {0};
    msg(&b, 'K', ch);
    put16(&b, n >> 16);
    put16(&b, n);
    send_msg(l, &b);
}

JNI(void, muxClose)(JNIEnv *env, jclass cls, jlong h, jint ch, jint reason)
{
    link_t *l = L(h);
    chan_t *c = l && l->state == LS_UP ? chan(l, ch) : NULL;
    if (!c) return;
    chan_remove(l, c);
    buf_t b = {0};
    msg(&b, 'X', ch);
    put8(&b, reason);
    send_msg(l, &b);
}

JNI(void, muxSendState)(JNIEnv *env, jclass cls, jlong h, jint ch, jint state)
{
    link_t *l = L(h);
    chan_t *c = l && l->state == LS_UP ? chan(l, ch) : NULL;
    if (!c) return;
    buf_t b = {0};
    msg(&b, 'S', ch);
    put8(&b, state);
    send_msg(l, &b);
}

JNI(jbyteArray, muxNextEvent)(JNIEnv *env, jclass cls, jlong h)
{
    link_t *l = L(h);
    uint32_t n;
    if (!l || l->events.n < sizeof n) return NULL;
    memcpy(&n, l->events.p, sizeof n);
    jbyteArray a = jbytes(env, l->events.p + sizeof n, n);
    drop(&l->events, sizeof n + n);
    return a;
}

/* ---- code windows ---- */

typedef struct { jlong handle; char digits[7]; int tries, done; int64_t created; } code_t;

static code_t codes[16];
static jlong code_serial;

static code_t *code_of(jlong h)
{
    for (int i = 0; h && i < 16; i++) if (codes[i].handle == h) return &codes[i];
    return NULL;
}

JNI(jlong, codeNew)(JNIEnv *env, jclass cls, jlong now)
{
    code_t *c = &codes[0];
    for (int i = 1; i < 16; i++) if (codes[i].handle < c->handle) c = &codes[i];   /* a free slot, else the oldest */
    c->handle = ++code_serial;
    for (int i = 0; i < 6; i++) c->digits[i] = (char)('0' + randombytes_uniform(10));
    c->digits[6] = 0;
    c->tries = CODE_TRIES;
    c->done = 0;
    c->created = now;
    return c->handle;
}

JNI(void, codeFree)(JNIEnv *env, jclass cls, jlong h)
{
    code_t *c = code_of(h);
    if (c) memset(c, 0, sizeof *c);
}

JNI(jbyteArray, codeTextUtf8)(JNIEnv *env, jclass cls, jlong h)
{
    code_t *c = code_of(h);
    return c ? jbytes(env, c->digits, 6) : NULL;
}

JNI(jint, codeTriesLeft)(JNIEnv *env, jclass cls, jlong h)
{
    code_t *c = code_of(h);
    return c ? c->tries : 0;
}

JNI(void, codeSucceeded)(JNIEnv *env, jclass cls, jlong h)
{
    code_t *c = code_of(h);
    if (c) c->done = 1;
}

/* ---- pairing by code ---- */

typedef struct {
    int dialer, result, have_keys;
    uint8_t id[16], pk[32];
    buf_t name;
    jlong code;
    uint8_t a[32], Y[32], T[64], kd[32], ka[32];
    buf_t peer;
    buf_t in, out;
    int64_t created;
} pair_t;

static pair_t *P(jlong h) { return (pair_t *)(intptr_t)h; }

static void pair_end(pair_t *p, int result, int tell)
{
    if (p->result != PR_PENDING) return;
    p->result = result;
    if (tell) { uint8_t r = (uint8_t)result; plain_frame(&p->out, 'E', &r, 1); }
}

/* The point both ends derive from the code's digits, and this side's share of it. The dialer
 * sends its share at once; the answerer only in reply, since the dialing engine drops what
 * arrives before its user has typed the code. */
static int pair_share(pair_t *p, const char *digits, size_t n)
{
    uint8_t hash[64], G[32];
    crypto_hash_sha512_state h;
    crypto_hash_sha512_init(&h);
    crypto_hash_sha512_update(&h, (const uint8_t *)"FRL pair code 1", 16);
    crypto_hash_sha512_update(&h, (const uint8_t *)digits, n);
    crypto_hash_sha512_final(&h, hash);
    crypto_core_ristretto255_from_hash(G, hash);
    crypto_core_ristretto255_scalar_random(p->a);
    if (crypto_scalarmult_ristretto255(p->Y, p->a, G) != 0) return 0;
    if (p->dialer) plain_frame(&p->out, 'K', p->Y, 32);
    return 1;
}

/* Seal this side's id, key and name under its own key. */
static void pair_confirm(pair_t *p)
{
    static const uint8_t zero[12];
    buf_t m = {0}, c = {0};
    put(&m, p->id, 16);
    put(&m, p->pk, 32);
    put(&m, p->name.p, p->name.n);
    put(&c, NULL, m.n + TAG);
    crypto_aead_chacha20poly1305_ietf_encrypt(c.p, NULL, m.p, m.n, p->T, 64, NULL, zero, p->dialer ? p->kd : p->ka);
    plain_frame(&p->out, 'C', c.p, c.n);
    wipe(&m);
    wipe(&c);
}

static void pair_in(pair_t *p, const uint8_t *b, size_t n, int64_t now)
{
    static const uint8_t zero[12];
    if (!is_plain(b, n)) { pair_end(p, PR_PROTOCOL, 0); return; }
    if (b[4] == 'R') { pair_end(p, n > 5 && b[5] == RF_VERSION ? PR_VERSION : PR_PROTOCOL, 0); return; }
    if (b[3] != WIRE_VERSION) { pair_end(p, PR_VERSION, 0); return; }
    const uint8_t *body = b + 5;
    size_t len = n - 5;
    switch (b[4]) {
    case 'K': {
        uint8_t shared[32];
        hash_t h;
        if (len != 32 || p->have_keys || crypto_scalarmult_ristretto255(shared, p->a, body) != 0) {
            pair_end(p, PR_PROTOCOL, 0);
            return;
        }
        memcpy(p->T + (p->dialer ? 0 : 32), p->Y, 32);
        memcpy(p->T + (p->dialer ? 32 : 0), body, 32);
        h_start(&h, "FRL pair kd"); h_add(&h, p->T, 64); h_add(&h, shared, 32); h_end(&h, p->kd);
        h_start(&h, "FRL pair ka"); h_add(&h, p->T, 64); h_add(&h, shared, 32); h_end(&h, p->ka);
        sodium_memzero(shared, sizeof shared);
        sodium_memzero(p->a, sizeof p->a);
        p->have_keys = 1;
        if (p->dialer) pair_confirm(p);
        else plain_frame(&p->out, 'K', p->Y, 32);
        return;
    }
    case 'C': {
        if (!p->have_keys || len < TAG + 48 || len > TAG + 48 + 255) { pair_end(p, PR_PROTOCOL, 0); return; }
        uint8_t m[48 + 255];
        code_t *c = p->dialer ? NULL : code_of(p->code);
        if (crypto_aead_chacha20poly1305_ietf_decrypt(m, NULL, NULL, body, len, p->T, 64, zero,
                                                       p->dialer ? p->ka : p->kd) != 0) {
            if (c && c->tries > 0) c->tries--;
            pair_end(p, PR_WRONG_CODE, 0);
            if (!p->dialer) {
                uint8_t r = c && c->tries > 0 ? PR_WRONG_CODE : PR_LOCKED_OUT;
                plain_frame(&p->out, 'E', &r, 1);
            }
            return;
        }
        if (!p->dialer) {
            if (!c || now - c->created >= CODE_MS) { pair_end(p, PR_EXPIRED, 1); return; }
            if (c->done || c->tries <= 0) { pair_end(p, PR_LOCKED_OUT, 1); return; }
            pair_confirm(p);
        }
        put(&p->peer, m, len - TAG);
        p->result = PR_PAIRED;
        return;
    }
    case 'E': {
        int r = len ? body[0] : 0;
        pair_end(p, r == PR_WRONG_CODE || r == PR_EXPIRED || r == PR_LOCKED_OUT ? r : PR_PROTOCOL, 0);
        return;
    }
    default:
        pair_end(p, PR_PROTOCOL, 0);
    }
}

static pair_t *pair_new(JNIEnv *env, int dialer, jbyteArray secret, jbyteArray id, jbyteArray name, jlong now)
{
    pair_t *p = calloc(1, sizeof *p);
    if (!p) abort();
    uint8_t s[32];
    size_t n;
    uint8_t *nm = jcopy(env, name, &n);
    put(&p->name, nm, n > 255 ? 255 : n);
    free(nm);
    p->dialer = dialer;
    p->created = now;
    if (!jfixed(env, secret, s, 32) || !jfixed(env, id, p->id, 16)) { p->result = PR_PROTOCOL; return p; }
    crypto_scalarmult_base(p->pk, s);
    sodium_memzero(s, sizeof s);
    return p;
}

JNI(jlong, pairDialUtf8)(JNIEnv *env, jclass cls, jbyteArray secret, jbyteArray id, jbyteArray name,
                         jbyteArray code, jlong now)
{
    pair_t *p = pair_new(env, 1, secret, id, name, now);
    size_t n, k = 0;
    uint8_t *typed = jcopy(env, code, &n);
    char digits[64];
    for (size_t i = 0; i < n && k < sizeof digits; i++)
        if (typed[i] >= '0' && typed[i] <= '9') digits[k++] = (char)typed[i];
    free(typed);
    if (p->result == PR_PENDING && !pair_share(p, digits, k)) p->result = PR_PROTOCOL;
    return (jlong)(intptr_t)p;
}

JNI(jlong, pairAnswerUtf8)(JNIEnv *env, jclass cls, jbyteArray secret, jbyteArray id, jbyteArray name,
                           jlong code, jlong now)
{
    pair_t *p = pair_new(env, 0, secret, id, name, now);
    code_t *c = code_of(code);
    p->code = code;
    if (p->result != PR_PENDING) return (jlong)(intptr_t)p;
    if (!c || now - c->created >= CODE_MS) pair_end(p, PR_EXPIRED, 1);
    else if (c->done || c->tries <= 0) pair_end(p, PR_LOCKED_OUT, 1);
    else if (!pair_share(p, c->digits, 6)) p->result = PR_PROTOCOL;
    return (jlong)(intptr_t)p;
}

JNI(void, pairFree)(JNIEnv *env, jclass cls, jlong h)
{
    pair_t *p = P(h);
    if (!p) return;
    wipe(&p->name); wipe(&p->peer); wipe(&p->in); wipe(&p->out);
    sodium_memzero(p, sizeof *p);
    free(p);
}

JNI(void, pairReceive)(JNIEnv *env, jclass cls, jlong h, jbyteArray data, jint n, jlong now)
{
    pair_t *p = P(h);
    if (!p || p->result != PR_PENDING || !data || n <= 0) return;
    if (n > (*env)->GetArrayLength(env, data)) n = (*env)->GetArrayLength(env, data);
    size_t at = p->in.n;
    put(&p->in, NULL, (size_t)n);
    (*env)->GetByteArrayRegion(env, data, 0, n, (jbyte *)p->in.p + at);
    while (p->result == PR_PENDING && p->in.n >= 2) {
        size_t len = (size_t)get16(p->in.p);
        if (p->in.n < 2 + len) break;
        pair_in(p, p->in.p + 2, len, now);
        drop(&p->in, 2 + len);
    }
}

JNI(void, pairTick)(JNIEnv *env, jclass cls, jlong h, jlong now)
{
    pair_t *p = P(h);
    if (!p || p->result != PR_PENDING) return;
    if (p->dialer) {
        if (now - p->created > PAIR_DIAL_MS) pair_end(p, PR_TIMEOUT, 0);
        return;
    }
    code_t *c = code_of(p->code);
    if (!c || now - c->created >= CODE_MS) pair_end(p, PR_EXPIRED, 1);
}

JNI(jbyteArray, pairTakeOutput)(JNIEnv *env, jclass cls, jlong h)
{
    pair_t *p = P(h);
    if (!p || !p->out.n) return NULL;
    jbyteArray a = jbytes(env, p->out.p, p->out.n);
    p->out.n = 0;
    return a;
}

JNI(jint, pairResult)(JNIEnv *env, jclass cls, jlong h) { return P(h) ? P(h)->result : PR_PROTOCOL; }

JNI(jbyteArray, pairPeer)(JNIEnv *env, jclass cls, jlong h)
{
    pair_t *p = P(h);
    return p && p->result == PR_PAIRED ? jbytes(env, p->peer.p, p->peer.n) : NULL;
}
