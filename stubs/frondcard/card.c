/* Stand-in for the frondcard library, written for this project from the app's calls: the card
 * container, its save journals and generations, and CardStorage's card handles and path calls.
 *
 * A card file is a 512-byte header followed by the payload (the card's FAT image) and, for a
 * classic Memory Stick, its side metadata (kept zeroed here). Header, little-endian:
 *   0  magic "FRONDSD\0" (SD), "FRONDMS\0" (classic Memory Stick), "FRONDMSP" (Memory Stick Pro)
 *   8  u32 version 2      12 u32 kind: 0 plain, 1 classic stick, 2 NAND
 *  16  u64 payload bytes  24 u64 side bytes    32 u64 generation
 *  40  u32 header bytes (512)   44 u32 CRC-32 of bytes 0..43 and 48..79   48 key (32 ASCII hex or 0)
 * A save journal "<card>.journal-<N>" brings a card of generation N-1 to N:
 *   "FRONDJR1", u64 N, u64 payload bytes, u32 count, u32 0, count x (u64 payload offset,
 *   512 bytes), u32 CRC-32 of all before. "<card>.journal-<N>.full" is a whole card file of
 *   generation N. */
#define _GNU_SOURCE
#include "frondcard.h"

#include <dirent.h>
#include <errno.h>
#include <fcntl.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/stat.h>
#include <unistd.h>

static uint32_t le32(const unsigned char *p) { return p[0] | p[1] << 8 | p[2] << 16 | (uint32_t)p[3] << 24; }
static uint64_t le64(const unsigned char *p) { return le32(p) | (uint64_t)le32(p + 4) << 32; }
static void put32(unsigned char *p, uint32_t v) { for (int i = 0; i < 4; i++) p[i] = (unsigned char)(v >> 8 * i); }
static void put64(unsigned char *p, uint64_t v) { for (int i = 0; i < 8; i++) p[i] = (unsigned char)(v >> 8 * i); }

static uint32_t header_crc(const unsigned char *h) {
    return crc32_of(crc32_of(0, h, 44), h + 48, 32);
}

void header_encode(const card_header *h, unsigned char out[HEADER_BYTES]) {
    memset(out, 0, HEADER_BYTES);
    memcpy(out, h->magic, 8);
    put32(out + 8, 2);
    put32(out + 12, h->kind);
    put64(out + 16, h->payload);
    put64(out + 24, h->side);
    put64(out + 32, h->generation);
    put32(out + 40, HEADER_BYTES);
    memcpy(out + 48, h->key, 32);
    put32(out + 44, header_crc(out));
}

/* 0 when fd starts with a version 2 header; checked also wants the CRC and the file's length. */
int header_read(int fd, card_header *h, int checked) {
    unsigned char b[HEADER_BYTES];
    if (pread_all(fd, b, sizeof b, 0)) return -1;
    if (memcmp(b, "FRONDSD\0", 8) && memcmp(b, "FRONDMS\0", 8) && memcmp(b, "FRONDMSP", 8) &&
        memcmp(b, "FRONDNA\0", 8)) return -1;
    if (le32(b + 8) != 2 || le32(b + 40) != HEADER_BYTES || le32(b + 12) > 2) return -1;
    memcpy(h->magic, b, 8);
    h->version = 2;
    h->kind = le32(b + 12);
    h->payload = le64(b + 16);
    h->side = le64(b + 24);
    h->generation = le64(b + 32);
    memcpy(h->key, b + 48, 32);
    if (checked) {
        struct stat st;
        if (le32(b + 44) != header_crc(b) || fstat(fd, &st) ||
            (uint64_t)st.st_size != HEADER_BYTES + h->payload + h->side) return -1;
    }
    return 0;
}

/* The Memory Stick geometries: size in MB, blocks, pages per block. */
static const int sticks[][3] = {{4, 512, 16}, {8, 1024, 16}, {16, 1024, 32}, {32, 2048, 32}, {64, 4096, 32}, {128, 8192, 32}};

/* A classic stick's side metadata for its logical payload, the shape the app's classicV2Physical reads. */
int stick_side(uint64_t payload, uint64_t *side) {
    for (size_t i = 0; i < sizeof sticks / sizeof *sticks; i++) {
        uint64_t s = (uint64_t)sticks[i][1], d = (uint64_t)sticks[i][2], data = s / 512 * 496 - 2;
        if (payload == data * d * 512) {
            *side = 1024 * d + 9 * s * d + 4 * s + (s - 2 - data) * d * 512;
            return 0;
        }
    }
    return -1;
}

/* The header of a new card of a tool kind ("sd", "ms", "mspro") and size in MB. */
int kind_layout(const char *kind, int mb, card_header *h) {
    memset(h, 0, sizeof *h);
    if (!strcmp(kind, "ms")) {
        for (size_t i = 0; i < sizeof sticks / sizeof *sticks; i++)
            if (sticks[i][0] == mb) {
                memcpy(h->magic, "FRONDMS\0", 8);
                h->kind = 1;
                h->payload = (uint64_t)(sticks[i][1] / 512 * 496 - 2) * (uint64_t)sticks[i][2] * 512;
                return stick_side(h->payload, &h->side);
            }
        return -1;
    }
    if (strcmp(kind, "sd") && strcmp(kind, "mspro") && strcmp(kind, "ms-pro")) return -1;
    if (mb < 1 || mb > 4096) return -1;
    memcpy(h->magic, strcmp(kind, "sd") ? "FRONDMSP" : "FRONDSD\0", 8);
    h->payload = (uint64_t)mb << 20;
    return 0;
}

/* Finds the FAT volume in a payload: at its start, or in the first FAT partition of an MBR. */
static int fat_boot(const unsigned char *b) {
    unsigned bps = b[11] | b[12] << 8, spc = b[13];
    return b[510] == 0x55 && b[511] == 0xAA && (b[0] == 0xEB || b[0] == 0xE9) &&
        (bps == 512 || bps == 1024 || bps == 2048 || bps == 4096) && spc && !(spc & (spc - 1)) &&
        b[16] >= 1 && (b[14] | b[15] << 8) >= 1;
}

int fat_volume_at(int fd, off_t start, uint64_t len, off_t *volume) {
    unsigned char b[512];
    if (len < 512 || pread_all(fd, b, 512, start)) return -1;
    if (fat_boot(b)) { *volume = start; return 0; }
    if (b[510] != 0x55 || b[511] != 0xAA) return -1;
    for (int i = 0; i < 4; i++) {
        const unsigned char *e = b + 446 + 16 * i;
        uint8_t type = e[4];
        uint64_t lba = le32(e + 8);
        if (!lba || !(type == 1 || type == 4 || type == 6 || type == 0x0B || type == 0x0C || type == 0x0E)) continue;
        unsigned char v[512];
        if (lba * 512 + 512 <= len && !pread_all(fd, v, 512, start + (off_t)lba * 512) && fat_boot(v)) {
            *volume = start + (off_t)lba * 512;
            return 0;
        }
    }
    return -1;
}

/* mkfs.fat over a region of a file: the card's payload. */
int format_region(const char *path, off_t at, uint64_t bytes, const char *label, buf_t *err) {
    char offset[32], blocks[32];
    snprintf(offset, sizeof offset, "--offset=%lld", (long long)(at / 512));
    snprintf(blocks, sizeof blocks, "%llu", (unsigned long long)(bytes / 1024));
    char *argv[] = {"mkfs.fat", offset, "-n", (char *)(label && *label ? label : "NO NAME"), (char *)path, blocks, NULL};
    buf_t out = {0};
    int rc = run_tool(argv, &out, err);
    buf_free(&out);
    return rc == 0 ? 0 : -1;
}

/* ---- journals ---- */

typedef struct { uint64_t n; int full; char *path; } journal_t;

/* The card's journals: "<card>.journal-<N>" and "<card>.journal-<N>.full". */
static int journals_of(const char *path, journal_t **out) {
    char *dir = dir_of(path);
    const char *base = base_of(path);
    size_t bl = strlen(base);
    DIR *d = opendir(dir);
    int n = 0;
    *out = NULL;
    if (d) {
        struct dirent *e;
        while ((e = readdir(d))) {
            if (strncmp(e->d_name, base, bl) || strncmp(e->d_name + bl, ".journal-", 9)) continue;
            const char *num = e->d_name + bl + 9;
            char *end;
            if (*num < '0' || *num > '9') continue;
            unsigned long long g = strtoull(num, &end, 10);
            int full = !strcmp(end, ".full");
            if (*end && !full) continue;
            *out = realloc(*out, sizeof(journal_t) * (size_t)(n + 1));
            (*out)[n].n = g;
            (*out)[n].full = full;
            (*out)[n].path = strfmt("%s/%s", dir, e->d_name);
            n++;
        }
        closedir(d);
    }
    free(dir);
    return n;
}

static void journals_free(journal_t *j, int n) {
    for (int i = 0; i < n; i++) free(j[i].path);
    free(j);
}

/* Reads a journal for a payload of the given size and generation; records point into *data. */
static unsigned char *journal_load(const char *path, uint64_t gen, uint64_t payload, uint32_t *count) {
    int fd = open(path, O_RDONLY | O_CLOEXEC);
    if (fd < 0) return NULL;
    struct stat st;
    unsigned char *b = NULL;
    if (fstat(fd, &st) == 0 && st.st_size >= 36 && st.st_size <= (1LL << 31)) {
        b = malloc((size_t)st.st_size);
        if (pread_all(fd, b, (size_t)st.st_size, 0)) { free(b); b = NULL; }
    }
    close(fd);
    if (!b) return NULL;
    size_t size = (size_t)st.st_size;
    uint32_t n = le32(b + 24);
    int ok = !memcmp(b, "FRONDJR1", 8) && le64(b + 8) == gen && le64(b + 16) == payload &&
        size == 32 + (size_t)n * 520 + 4 && le32(b + size - 4) == crc32_of(0, b, size - 4);
    for (uint32_t i = 0; ok && i < n; i++) {
        uint64_t at = le64(b + 32 + (size_t)i * 520);
        ok = at % 512 == 0 && at + 512 <= payload;
    }
    if (!ok) { free(b); return NULL; }
    *count = n;
    return b;
}

/* Brings the card up to date from its journals. *mismatch is set when journals are left that
 * don't fit it; the return is -1 on an I/O failure. */
int settle_path(const char *path, int *mismatch, buf_t *why) {
    *mismatch = 0;
    int fd = open(path, O_RDWR | O_CLOEXEC);
    if (fd < 0) fd = open(path, O_RDONLY | O_CLOEXEC);
    if (fd < 0) { buf_printf(why, "Couldn't open the card file."); return -1; }
    card_header h;
    int have = header_read(fd, &h, 0) == 0;
    journal_t *j;
    int n = journals_of(path, &j), rc = 0;
    if (n == 0 || !have) { *mismatch = n > 0; goto done; }
    /* A full journal stands for the whole card at its generation. */
    int best = -1;
    for (int i = 0; i < n; i++)
        if (j[i].full && j[i].n > h.generation && (best < 0 || j[i].n > j[best].n)) best = i;
    if (best >= 0) {
        int ffd = open(j[best].path, O_RDONLY | O_CLOEXEC);
        card_header fh;
        int good = ffd >= 0 && header_read(ffd, &fh, 1) == 0 && fh.generation == j[best].n;
        if (ffd >= 0) close(ffd);
        if (good) {
            if (rename(j[best].path, path)) { buf_printf(why, "Couldn't finish the card's last save."); rc = -1; goto done; }
            fsync_dir(path);
            close(fd);
            fd = open(path, O_RDWR | O_CLOEXEC);
            if (fd < 0 || header_read(fd, &h, 0)) { buf_printf(why, "Couldn't open the card file."); rc = -1; goto done; }
            j[best].path[0] = 0;
        }
    }
    for (int applied = 1; applied;) {
        applied = 0;
        for (int i = 0; i < n; i++) {
            if (!j[i].path[0] || j[i].full || j[i].n != h.generation + 1) continue;
            uint32_t count;
            unsigned char *b = journal_load(j[i].path, j[i].n, h.payload, &count);
            if (!b) continue;
            for (uint32_t r = 0; r < count && rc == 0; r++) {
                const unsigned char *rec = b + 32 + (size_t)r * 520;
                if (pwrite_all(fd, rec + 8, 512, HEADER_BYTES + (off_t)le64(rec))) rc = -1;
            }
            free(b);
            h.generation = j[i].n;
            unsigned char hb[HEADER_BYTES];
            header_encode(&h, hb);
            if (rc || fsync(fd) || pwrite_all(fd, hb, sizeof hb, 0) || fsync(fd)) {
                buf_printf(why, "Couldn't write the card's last save.");
                rc = -1;
                goto done;
            }
            unlink(j[i].path);
            j[i].path[0] = 0;
            applied = 1;
        }
    }
    for (int i = 0; i < n; i++) {
        if (!j[i].path[0]) continue;
        if (j[i].n <= h.generation) unlink(j[i].path);
        else *mismatch = 1;
    }
done:
    journals_free(j, n);
    close(fd);
    return rc;
}

/* ---- handles ---- */

struct card {
    int fd, writable, dead, first_done, hook_first, hook_crash;
    char *path;
    off_t off;
    uint64_t payload;
    card_header h;
    jobject owner;
    int64_t written;
    int64_t *writes;
    size_t nwrites;
    struct { int cluster; char *path; } *map;
    size_t nmap;
    pthread_mutex_t lock;
};

const char *card_path(card_t *c) { return c->path; }
off_t card_offset(card_t *c) { return c->off; }
uint64_t card_payload(card_t *c) { return c->payload; }
int card_fd(card_t *c) { return c->fd; }

static void record(card_t *c, int64_t at, int64_t n) {
    c->writes = realloc(c->writes, sizeof(int64_t) * (c->nwrites + 2));
    c->writes[c->nwrites++] = at;
    c->writes[c->nwrites++] = n;
}

int card_live(JNIEnv *env, card_t *c) {
    if (!c || c->dead) { throw_io(env, "The card file is closed."); return -1; }
    return 0;
}

static int call_step(JNIEnv *env, card_t *c, const char *name, const char *step) {
    if (!c->owner) return 0;
    jclass k = (*env)->GetObjectClass(env, c->owner);
    jmethodID m = (*env)->GetMethodID(env, k, name, step ? "(Ljava/lang/String;)V" : "()V");
    (*env)->DeleteLocalRef(env, k);
    if (!m) return -1;
    if (step) {
        jstring s = newstr(env, step);
        (*env)->CallVoidMethod(env, c->owner, m, s);
        (*env)->DeleteLocalRef(env, s);
    } else (*env)->CallVoidMethod(env, c->owner, m);
    return (*env)->ExceptionCheck(env) ? -1 : 0;
}

/* Before a change: the card must be writable; the owner hears of the first write and of each step. */
int card_begin_write(JNIEnv *env, card_t *c, const char *step) {
    if (card_live(env, c)) return -1;
    if (!c->writable) { throw_fat(env, "The card is write-protected."); return -1; }
    if (!c->first_done) {
        if (c->hook_first && call_step(env, c, "firstWrite", NULL)) return -1;
        c->first_done = 1;
    }
    return c->hook_crash ? call_step(env, c, "crashAt", step) : 0;
}

int card_end_write(JNIEnv *env, card_t *c, const char *step, int64_t bytes) {
    c->written += bytes;
    return c->hook_crash ? call_step(env, c, "crashAt", step) : 0;
}

/* First clusters seen in listings, so a read by cluster finds its file again. */
void card_remember(card_t *c, int cluster, const char *path) {
    if (cluster <= 0) return;
    pthread_mutex_lock(&c->lock);
    size_t i;
    for (i = 0; i < c->nmap && c->map[i].cluster != cluster; i++) {}
    if (i == c->nmap) {
        c->map = realloc(c->map, sizeof *c->map * (c->nmap + 1));
        c->nmap++;
        c->map[i].cluster = cluster;
    } else free(c->map[i].path);
    c->map[i].path = strdup(path);
    pthread_mutex_unlock(&c->lock);
}

const char *card_recall(card_t *c, int cluster) {
    const char *p = NULL;
    pthread_mutex_lock(&c->lock);
    for (size_t i = 0; i < c->nmap; i++)
        if (c->map[i].cluster == cluster) p = c->map[i].path;
    pthread_mutex_unlock(&c->lock);
    return p;
}

void card_forget(card_t *c) {
    pthread_mutex_lock(&c->lock);
    for (size_t i = 0; i < c->nmap; i++) free(c->map[i].path);
    free(c->map);
    c->map = NULL;
    c->nmap = 0;
    pthread_mutex_unlock(&c->lock);
}

void fat_card_formatted(card_t *c) {
    record(c, c->off, (int64_t)c->payload);
    card_forget(c);
}

/* An OFD lock on the card file marks it open, for this process and any other. */
static int lock_card(int fd, int writable) {
    struct flock l = {.l_type = writable ? F_WRLCK : F_RDLCK, .l_whence = SEEK_SET};
    return fcntl(fd, F_OFD_SETLK, &l);
}

static int in_use(const char *path) {
    int fd = open(path, O_RDONLY | O_CLOEXEC);
    if (fd < 0) return 0;
    struct flock l = {.l_type = F_WRLCK, .l_whence = SEEK_SET};
    int used = fcntl(fd, F_OFD_GETLK, &l) == 0 && l.l_type != F_UNLCK;
    close(fd);
    return used;
}

JNIEXPORT jboolean JNICALL Java_com_rm_frond_CardStorage_unsettled(JNIEnv *env, jclass cls, jstring jpath);

static jlong open_card(JNIEnv *env, jstring jpath, jboolean writable, jobject owner, int raw) {
    char *path = jstr(env, jpath);
    if (!path) return 0;
    card_t *c = calloc(1, sizeof *c);
    c->path = path;
    c->writable = writable;
    c->fd = -1;
    pthread_mutex_init(&c->lock, NULL);
    const char *fail = NULL;
    /* A card nobody has open is brought up to date first; journals left over don't fit it. */
    if (!raw && !in_use(path)) {
        int mismatch;
        buf_t why = {0};
        if (settle_path(path, &mismatch, &why)) {
            throw_io(env, buf_cstr(&why));
            buf_free(&why);
            goto failed;
        }
        buf_free(&why);
    }
    if (!raw && Java_com_rm_frond_CardStorage_unsettled(env, NULL, jpath)) fail = MISMATCH_TEXT;
    if (!fail) {
        c->fd = open(path, (writable ? O_RDWR : O_RDONLY) | O_CLOEXEC);
        if (c->fd < 0) fail = errno == ENOENT ? "Couldn't find the card file." : "Couldn't open the card file.";
    }
    if (!fail && raw) {
        struct stat st;
        fstat(c->fd, &st);
        c->off = 0;
        c->payload = (uint64_t)st.st_size;
    } else if (!fail) {
        if (header_read(c->fd, &c->h, 1)) fail = "This isn't a card file Frond can read.";
        c->off = HEADER_BYTES;
        c->payload = c->h.payload;
        off_t vol;
        /* A payload with no FAT volume can only be formatted: the app offers that for MISMATCH. */
        if (!fail && fat_volume_at(c->fd, c->off, c->payload, &vol)) fail = MISMATCH_TEXT;
    }
    if (!fail && lock_card(c->fd, writable)) fail = IN_USE_TEXT;
    if (fail) {
        throw_io(env, fail);
        goto failed;
    }
    if (owner) c->owner = (*env)->NewGlobalRef(env, owner);
    return (jlong)(intptr_t)c;
failed:
    if (c->fd >= 0) close(c->fd);
    free(c->path);
    free(c);
    return 0;
}

JNIEXPORT jlong JNICALL Java_com_rm_frond_CardStorage_openCard(JNIEnv *env, jclass cls, jstring path, jboolean writable, jobject owner) {
    return open_card(env, path, writable, owner, 0);
}

JNIEXPORT jlong JNICALL Java_com_rm_frond_CardStorage_openRaw(JNIEnv *env, jclass cls, jstring path, jboolean writable) {
    return open_card(env, path, writable, NULL, 1);
}

#define CARD(h) ((card_t *)(intptr_t)(h))

JNIEXPORT void JNICALL Java_com_rm_frond_CardStorage_close(JNIEnv *env, jclass cls, jlong h) {
    card_t *c = CARD(h);
    if (!c) return;
    if (c->fd >= 0) close(c->fd);
    if (c->owner) (*env)->DeleteGlobalRef(env, c->owner);
    card_forget(c);
    free(c->writes);
    free(c->path);
    pthread_mutex_destroy(&c->lock);
    free(c);
}

/* Drops the card at once, as a crash would: the lock goes, later calls fail. */
JNIEXPORT void JNICALL Java_com_rm_frond_CardStorage_kill(JNIEnv *env, jclass cls, jlong h) {
    card_t *c = CARD(h);
    if (!c || c->dead) return;
    c->dead = 1;
    if (c->fd >= 0) close(c->fd);
    c->fd = -1;
}

JNIEXPORT void JNICALL Java_com_rm_frond_CardStorage_hooks(JNIEnv *env, jclass cls, jlong h, jboolean first, jboolean crash) {
    card_t *c = CARD(h);
    if (card_live(env, c)) return;
    c->hook_first = first;
    c->hook_crash = crash;
}

JNIEXPORT jlongArray JNICALL Java_com_rm_frond_CardStorage_numbers(JNIEnv *env, jclass cls, jlong h) {
    card_t *c = CARD(h);
    if (card_live(env, c)) return NULL;
    card_header now = c->h;
    if (c->off) header_read(c->fd, &now, 0);
    jlong v[4] = {(jlong)c->payload, (jlong)now.generation, c->written, 0};
    jlongArray a = (*env)->NewLongArray(env, 4);
    if (a) (*env)->SetLongArrayRegion(env, a, 0, 4, v);
    return a;
}

JNIEXPORT void JNICALL Java_com_rm_frond_CardStorage_sync(JNIEnv *env, jclass cls, jlong h) {
    card_t *c = CARD(h);
    if (card_live(env, c)) return;
    if (fsync(c->fd)) throw_io(env, "Couldn't write the card.");
}

JNIEXPORT jlongArray JNICALL Java_com_rm_frond_CardStorage_writes(JNIEnv *env, jclass cls, jlong h) {
    card_t *c = CARD(h);
    if (card_live(env, c)) return NULL;
    jlongArray a = (*env)->NewLongArray(env, (jsize)c->nwrites);
    if (a && c->nwrites) (*env)->SetLongArrayRegion(env, a, 0, (jsize)c->nwrites, (const jlong *)c->writes);
    return a;
}

JNIEXPORT void JNICALL Java_com_rm_frond_CardStorage_format(JNIEnv *env, jclass cls, jlong h, jstring jlabel) {
    card_t *c = CARD(h);
    if (card_begin_write(env, c, "format")) return;
    char *label = jstr(env, jlabel);
    buf_t err = {0};
    if (format_region(c->path, c->off, c->payload, label, &err)) throw_fat(env, "Couldn't format the card.");
    else {
        fat_card_formatted(c);
        card_end_write(env, c, "formatted", 0);
    }
    buf_free(&err);
    free(label);
}

/* ---- by path ---- */

JNIEXPORT jboolean JNICALL Java_com_rm_frond_CardStorage_inUse(JNIEnv *env, jclass cls, jstring jpath) {
    char *path = jstr(env, jpath);
    jboolean r = path && in_use(path);
    free(path);
    return r;
}

JNIEXPORT jboolean JNICALL Java_com_rm_frond_CardStorage_unsettled(JNIEnv *env, jclass cls, jstring jpath) {
    char *path = jstr(env, jpath);
    if (!path) return 0;
    card_header h = {0};
    int fd = open(path, O_RDONLY | O_CLOEXEC), have = 0;
    if (fd >= 0) { have = header_read(fd, &h, 0) == 0; close(fd); }
    journal_t *j;
    int n = journals_of(path, &j), r = 0;
    for (int i = 0; i < n; i++)
        if (!have || j[i].n > h.generation) r = 1;
    journals_free(j, n);
    free(path);
    return (jboolean)r;
}

/* settle, readiness and discard answer "ok" or "fail <kind> <message>". */
static jstring path_reply(JNIEnv *env, jstring jpath, int mode) {
    char *path = jstr(env, jpath);
    buf_t reply = {0}, why = {0};
    int mismatch = 0;
    if (!path) return NULL;
    if (in_use(path)) buf_printf(&reply, "fail busy %s", IN_USE_TEXT);
    else if (settle_path(path, &mismatch, &why)) buf_printf(&reply, "fail io %s", buf_cstr(&why));
    else if (mismatch && mode == 0) buf_printf(&reply, "fail mismatch %s", MISMATCH_TEXT);
    else if (mode == 2) {
        /* Discard: the journals that don't fit go, and a payload with no FAT volume is formatted. */
        journal_t *j;
        int n = journals_of(path, &j);
        for (int i = 0; i < n; i++) unlink(j[i].path);
        journals_free(j, n);
        int fd = open(path, O_RDONLY | O_CLOEXEC);
        card_header h;
        off_t vol;
        if (fd < 0 || header_read(fd, &h, 1)) buf_printf(&reply, "fail format This isn't a card file Frond can read.");
        else if (fat_volume_at(fd, HEADER_BYTES, h.payload, &vol) &&
                 format_region(path, HEADER_BYTES, h.payload, NULL, &why))
            buf_printf(&reply, "fail format Couldn't format the card.");
        if (fd >= 0) close(fd);
    }
    if (!reply.n) buf_printf(&reply, "ok");
    jstring r = newstr(env, buf_cstr(&reply));
    buf_free(&reply);
    buf_free(&why);
    free(path);
    return r;
}

JNIEXPORT jstring JNICALL Java_com_rm_frond_CardStorage_settle(JNIEnv *env, jclass cls, jstring path) { return path_reply(env, path, 0); }
JNIEXPORT jstring JNICALL Java_com_rm_frond_CardStorage_readiness(JNIEnv *env, jclass cls, jstring path) { return path_reply(env, path, 1); }
JNIEXPORT jstring JNICALL Java_com_rm_frond_CardStorage_discard(JNIEnv *env, jclass cls, jstring path) { return path_reply(env, path, 2); }

static int out_write(JNIEnv *env, jobject out, jbyteArray arr, const void *p, jsize n) {
    static jmethodID m;
    if (!m) {
        jclass k = (*env)->FindClass(env, "java/io/OutputStream");
        m = (*env)->GetMethodID(env, k, "write", "([BII)V");
    }
    (*env)->SetByteArrayRegion(env, arr, 0, n, p);
    (*env)->CallVoidMethod(env, out, m, arr, 0, n);
    return (*env)->ExceptionCheck(env) ? -1 : 0;
}

/* The card with one journal applied, streamed: the view a settle would leave. */
JNIEXPORT void JNICALL Java_com_rm_frond_CardStorage_settledCopy(JNIEnv *env, jclass cls, jstring jcard, jstring jjournal, jobject out) {
    char *card = jstr(env, jcard), *journal = jstr(env, jjournal);
    int fd = card ? open(card, O_RDONLY | O_CLOEXEC) : -1;
    card_header h;
    uint32_t count = 0;
    unsigned char *j = NULL;
    if (fd < 0 || header_read(fd, &h, 1)) { throw_io(env, "Couldn't read the card."); goto done; }
    j = journal ? journal_load(journal, h.generation + 1, h.payload, &count) : NULL;
    if (!j) { throw_io(env, "The card's saved change doesn't fit it."); goto done; }
    enum { CHUNK = 1 << 20 };
    unsigned char *b = malloc(CHUNK);
    jbyteArray arr = (*env)->NewByteArray(env, CHUNK);
    uint64_t total = HEADER_BYTES + h.payload + h.side;
    for (uint64_t at = 0; at < total && arr;) {
        size_t n = total - at < CHUNK ? (size_t)(total - at) : CHUNK;
        if (at == 0) {
            card_header next = h;
            next.generation = h.generation + 1;
            header_encode(&next, b);
            n = HEADER_BYTES;
        } else if (pread_all(fd, b, n, (off_t)at)) { throw_io(env, "Couldn't read the card."); break; }
        for (uint32_t r = 0; r < count; r++) {
            const unsigned char *rec = j + 32 + (size_t)r * 520;
            uint64_t o = HEADER_BYTES + le64(rec);
            if (o >= at && o + 512 <= at + n) memcpy(b + (o - at), rec + 8, 512);
        }
        if (out_write(env, out, arr, b, (jsize)n)) break;
        at += n;
    }
    free(b);
done:
    free(j);
    if (fd >= 0) close(fd);
    free(card);
    free(journal);
}

JNIEXPORT jbyteArray JNICALL Java_com_rm_frond_CardStorage_encodeV2(JNIEnv *env, jclass cls, jbyteArray payload, jlong generation) {
    jsize n = (*env)->GetArrayLength(env, payload);
    card_header h = {0};
    if (stick_side((uint64_t)n, &h.side) == 0) { memcpy(h.magic, "FRONDMS\0", 8); h.kind = 1; }
    else if (n > 0 && n % 512 == 0) memcpy(h.magic, "FRONDSD\0", 8);
    else return NULL;
    h.payload = (uint64_t)n;
    h.generation = (uint64_t)generation;
    jsize total = (jsize)(HEADER_BYTES + h.payload + h.side);
    jbyteArray r = (*env)->NewByteArray(env, total);
    if (!r) return NULL;
    unsigned char hb[HEADER_BYTES];
    header_encode(&h, hb);
    (*env)->SetByteArrayRegion(env, r, 0, HEADER_BYTES, (jbyte *)hb);
    jbyte *p = (*env)->GetByteArrayElements(env, payload, NULL);
    (*env)->SetByteArrayRegion(env, r, HEADER_BYTES, n, p);
    (*env)->ReleaseByteArrayElements(env, payload, p, JNI_ABORT);
    return r;
}

JNIEXPORT jlong JNICALL Java_com_rm_frond_CardStorage_verify(JNIEnv *env, jclass cls, jstring jpath) {
    char *path = jstr(env, jpath);
    int fd = path ? open(path, O_RDONLY | O_CLOEXEC) : -1;
    card_header h;
    off_t vol;
    jlong r = -1;
    if (fd >= 0 && header_read(fd, &h, 1) == 0 &&
        (h.kind == 2 || fat_volume_at(fd, HEADER_BYTES, h.payload, &vol) == 0)) r = (jlong)h.payload;
    if (fd >= 0) close(fd);
    free(path);
    return r;
}

/* The head of the file as it is: the 512-byte header, or less for a shorter file. */
JNIEXPORT jbyteArray JNICALL Java_com_rm_frond_CardStorage_header(JNIEnv *env, jclass cls, jstring jpath) {
    char *path = jstr(env, jpath);
    int fd = path ? open(path, O_RDONLY | O_CLOEXEC) : -1;
    free(path);
    if (fd < 0) { throw_io(env, "Couldn't read the card."); return NULL; }
    unsigned char b[HEADER_BYTES];
    ssize_t n = pread(fd, b, sizeof b, 0);
    close(fd);
    if (n < 0) { throw_io(env, "Couldn't read the card."); return NULL; }
    jbyteArray r = (*env)->NewByteArray(env, (jsize)n);
    if (r) (*env)->SetByteArrayRegion(env, r, 0, (jsize)n, (jbyte *)b);
    return r;
}

JNIEXPORT jlongArray JNICALL Java_com_rm_frond_CardStorage_cardInfo(JNIEnv *env, jclass cls, jstring jpath, jboolean checked) {
    char *path = jstr(env, jpath);
    int fd = path ? open(path, O_RDONLY | O_CLOEXEC) : -1;
    free(path);
    card_header h;
    int ok = fd >= 0 && header_read(fd, &h, checked) == 0;
    if (fd >= 0) close(fd);
    if (!ok) return NULL;
    jlong v[5] = {h.version, (jlong)h.payload, (jlong)h.side, (jlong)h.generation, h.kind};
    jlongArray a = (*env)->NewLongArray(env, 5);
    if (a) (*env)->SetLongArrayRegion(env, a, 0, 5, v);
    return a;
}

/* The rule FolderCard.nameUsable states: 1..255 characters, none of "*\/:<>?\| or controls,
 * no trailing space or dot. */
JNIEXPORT void JNICALL Java_com_rm_frond_CardStorage_checkName(JNIEnv *env, jclass cls, jstring jname) {
    jsize n = jname ? (*env)->GetStringLength(env, jname) : 0;
    char *name = jstr(env, jname);
    int ok = name && n >= 1 && n <= 255;
    for (const char *p = name; ok && *p; p++)
        if ((unsigned char)*p < ' ' || strchr("\"*/:<>?\\|", *p)) ok = 0;
    if (ok && (name[strlen(name) - 1] == ' ' || name[strlen(name) - 1] == '.')) ok = 0;
    if (!ok) {
        char *msg = strfmt("\"%s\" can't be used on a card.", name ? name : "");
        throw_fat(env, msg);
        free(msg);
    }
    free(name);
}
