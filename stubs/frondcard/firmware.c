/* Stand-in for the frondcard library, written for this project from the app's calls: the
 * firmware helpers of TreoFirmwareNative, ZodiacRom and DeviceEmulator. The real updater and
 * image formats are not known to this project; these rules read what the files themselves hold:
 *  - A Treo 650 updater and a Zodiac update are Palm OS databases (PDB or PRC). In a Treo updater
 *    the first 2048-byte record is the IPL and each later record is a flash chunk: a big-endian
 *    u32 offset, then its bytes, into a 0x4200000-byte flash of 0xFF. A Zodiac update's records,
 *    joined, are the ROM; it counts as an update when that ROM holds a Palm card header
 *    (0xFEEDBEEF at +8 of a 32 KiB boundary).
 *  - An IPL's variant is the ROM version it names: "1.20" GSM (1), "1.12" Sprint (2).
 *  - The updater whitelist is what the app's TreoFirmware.updater implies: the four sizes it
 *    knows, with a well-formed SHA-256.
 *  - A Device Emulator image (a "B000FF" ROM whose records' checksums hold, or a 96 MiB flash
 *    image) is identified by its SHA-256: id "mde-<rom|flash>-<16 hex>", "-radio" added when it
 *    names the radio driver rilgsm.dll. Hashes identified in this process can be looked up. */
#define _GNU_SOURCE
#include "frondcard.h"

#include <fcntl.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <strings.h>
#include <sys/mman.h>
#include <sys/stat.h>
#include <unistd.h>

static uint32_t be32(const unsigned char *p) { return (uint32_t)p[0] << 24 | p[1] << 16 | p[2] << 8 | p[3]; }
static uint32_t le32(const unsigned char *p) { return p[0] | p[1] << 8 | p[2] << 16 | (uint32_t)p[3] << 24; }

typedef struct { unsigned char *p; size_t n; } map_t;

static int map_file(const char *path, map_t *m) {
    int fd = open(path, O_RDONLY | O_CLOEXEC);
    struct stat st;
    m->p = NULL;
    m->n = 0;
    if (fd < 0) return -1;
    if (fstat(fd, &st) == 0 && st.st_size > 0) {
        m->p = mmap(NULL, (size_t)st.st_size, PROT_READ, MAP_PRIVATE, fd, 0);
        if (m->p == MAP_FAILED) m->p = NULL;
        else m->n = (size_t)st.st_size;
    }
    close(fd);
    return m->p || st.st_size == 0 ? 0 : -1;
}

static void unmap(map_t *m) { if (m->p) munmap(m->p, m->n); }

static int write_file(const char *path, const void *p, size_t n) {
    int fd = open(path, O_WRONLY | O_CREAT | O_TRUNC | O_CLOEXEC, 0644);
    int rc = fd < 0 || write_all(fd, p, n) || fsync(fd) ? -1 : 0;
    if (fd >= 0) close(fd);
    return rc;
}

/* A Palm OS database's records: count, or -1 when it isn't one, -2 when it is but is damaged. */
typedef struct { size_t at, n; } rec_t;
static int pdb_records(const unsigned char *b, size_t n, rec_t **out) {
    *out = NULL;
    if (n < 78) return -1;
    for (int i = 60; i < 68; i++) if (b[i] < 0x20 || b[i] > 0x7E) return -1;
    if (!memchr(b, 0, 32) || !b[0]) return -1;
    int resource = b[32 + 1] & 1;
    size_t count = (size_t)(b[76] << 8 | b[77]), entry = resource ? 10 : 8;
    if (!count) return -1;
    if (78 + count * entry > n) return -2;
    *out = calloc(count, sizeof(rec_t));
    size_t prev = 78 + count * entry;
    for (size_t i = 0; i < count; i++) {
        size_t at = be32(b + 78 + i * entry + (resource ? 6 : 0));
        if (at < prev || at > n) { free(*out); *out = NULL; return -2; }
        (*out)[i].at = at;
        if (i) (*out)[i - 1].n = at - (*out)[i - 1].at;
        prev = at;
    }
    (*out)[count - 1].n = n - (*out)[count - 1].at;
    return (int)count;
}

/* ---- Treo 650 ---- */

static int variant_of(const unsigned char *b, size_t n) {
    if (memmem(b, n, "1.20", 4)) return 1;
    if (memmem(b, n, "1.12", 4)) return 2;
    return 0;
}

static int known(int64_t size, const char *sha) {
    static const int64_t sizes[] = {15845798, 15945263, 9875218, 9976547};
    int ok = 0;
    for (size_t i = 0; i < 4; i++) if (size == sizes[i]) ok = 1;
    return ok && sha && strlen(sha) == 64 && strspn(sha, "0123456789abcdefABCDEF") == 64;
}

JNIEXPORT jint JNICALL Java_com_rm_frond_TreoFirmwareNative_iplVariant(JNIEnv *env, jclass cls, jbyteArray bytes) {
    jsize n = bytes ? (*env)->GetArrayLength(env, bytes) : 0;
    jbyte *b = n ? (*env)->GetByteArrayElements(env, bytes, NULL) : NULL;
    int v = b ? variant_of((unsigned char *)b, (size_t)n) : 0;
    if (b) (*env)->ReleaseByteArrayElements(env, bytes, b, JNI_ABORT);
    return v;
}

JNIEXPORT jboolean JNICALL Java_com_rm_frond_TreoFirmwareNative_knownUpdater(JNIEnv *env, jclass cls, jlong size, jstring jsha) {
    char *sha = jstr(env, jsha);
    jboolean r = (jboolean)known(size, sha);
    free(sha);
    return r;
}

#define TREO_FLASH 0x4200000

JNIEXPORT jstring JNICALL Java_com_rm_frond_TreoFirmwareNative_importUpdater(JNIEnv *env, jclass cls, jstring jin, jstring jipl, jstring jflash, jboolean any, jbooleanArray stock) {
    char *in = jstr(env, jin), *ipl = jstr(env, jipl), *flash = jstr(env, jflash), sha[65] = "";
    const char *error = NULL;
    map_t m;
    rec_t *r = NULL;
    unsigned char *image = NULL;
    if (!in || !ipl || !flash || map_file(in, &m)) { error = "Couldn't read the updater."; goto done; }
    if (!any && (sha256_file(in, sha) || !known((int64_t)m.n, sha))) error = "This isn't a Treo 650 updater Frond knows.";
    int count = error ? 0 : pdb_records(m.p, m.n, &r), boot = -1, chunks = 0;
    if (!error && count == -2) error = "This updater is damaged.";
    for (int i = 0; i < count && boot < 0; i++) if (r[i].n == 2048) boot = i;
    if (!error && boot >= 0) {
        image = malloc(TREO_FLASH);
        memset(image, 0xFF, TREO_FLASH);
        for (int i = boot + 1; i < count && !error; i++) {
            if (r[i].n < 4) continue;
            size_t at = be32(m.p + r[i].at), len = r[i].n - 4;
            if (at + len > TREO_FLASH) error = "This updater is damaged.";
            else { memcpy(image + at, m.p + r[i].at + 4, len); chunks++; }
        }
    }
    if (!error && (boot < 0 || !chunks)) error = "Couldn't find the Treo 650 firmware in this updater.";
    if (!error && (write_file(ipl, m.p + r[boot].at, 2048) || write_file(flash, image, TREO_FLASH)))
        error = "Couldn't save the firmware.";
    if (!error && stock && (*env)->GetArrayLength(env, stock) > 0) {
        jboolean v = variant_of(m.p + r[boot].at, 2048) != 0;
        (*env)->SetBooleanArrayRegion(env, stock, 0, 1, &v);
    }
    unmap(&m);
done:
    free(image);
    free(r);
    free(in);
    free(ipl);
    free(flash);
    return newstr(env, error ? error : "");
}

/* ---- Zodiac ---- */

JNIEXPORT jstring JNICALL Java_com_rm_frond_ZodiacRom_convert(JNIEnv *env, jclass cls, jstring jin, jstring jout) {
    char *in = jstr(env, jin), *out = jstr(env, jout);
    const char *reply = "none";
    map_t m;
    rec_t *r = NULL;
    if (!in || !out || map_file(in, &m)) { reply = "error Couldn't read the file."; goto done; }
    int count = pdb_records(m.p, m.n, &r);
    if (count == -2) reply = "error The update file is damaged.";
    if (count > 0) {
        size_t total = 0, k = 0;
        for (int i = 0; i < count; i++) total += r[i].n;
        unsigned char *rom = malloc(total ? total : 1);
        for (int i = 0; i < count; i++) { memcpy(rom + k, m.p + r[i].at, r[i].n); k += r[i].n; }
        int card = 0;
        for (size_t at = 0; at + 12 <= total && !card; at += 0x8000) card = le32(rom + at + 8) == 0xFEEDBEEFu;
        if (card) reply = write_file(out, rom, total) ? "error Couldn't write the ROM." : "ok";
        free(rom);
    }
    unmap(&m);
done:
    free(r);
    free(in);
    free(out);
    return newstr(env, reply);
}

/* ---- Device Emulator ---- */

#define MDE_FLASH (96L * 1024 * 1024)

static pthread_mutex_t seen_lock = PTHREAD_MUTEX_INITIALIZER;
static struct { char sha[65]; char *record; } *seen;
static size_t nseen;

static char *record_of(const char *id) {
    char kind[8], hex[17], rest[8] = "";
    if (sscanf(id, "mde-%5[a-z]-%16[0-9a-f]%7s", kind, hex, rest) < 2 || strlen(hex) != 16 ||
        (strcmp(kind, "rom") && strcmp(kind, "flash")) || (*rest && strcmp(rest, "-radio"))) return NULL;
    char *canon = strfmt("mde-%s-%s%s", kind, hex, rest);
    int same = !strcmp(canon, id);
    free(canon);
    if (!same) return NULL;
    return strfmt("%s\tDevice Emulator %s image %.8s%s\t%d", id, strcmp(kind, "rom") ? "flash" : "ROM", hex,
                  *rest ? " with radio" : "", *rest ? 1 : 0);
}

static int b000ff_sound(const unsigned char *b, size_t n) {
    if (n < 15) return 0;
    for (size_t at = 15; at + 12 <= n;) {
        uint32_t addr = le32(b + at), len = le32(b + at + 4), sum = le32(b + at + 8);
        if (addr == 0 && sum == 0) return 1;
        if (at + 12 + len > n) return 0;
        uint32_t s = 0;
        for (size_t i = 0; i < len; i++) s += b[at + 12 + i];
        if (s != sum) return 0;
        at += 12 + (size_t)len;
    }
    return 0;
}

JNIEXPORT jstring JNICALL Java_com_rm_frond_DeviceEmulator_identifyNative(JNIEnv *env, jobject self, jstring jpath) {
    char *path = jstr(env, jpath), sha[65], *record = NULL;
    map_t m;
    if (path && map_file(path, &m) == 0) {
        const char *kind = NULL;
        if (m.n >= 7 && !memcmp(m.p, "B000FF\n", 7)) kind = b000ff_sound(m.p, m.n) ? "rom" : NULL;
        else if (m.n == MDE_FLASH && m.p[3] == 0xEA) kind = "flash";
        int radio = kind && (memmem(m.p, m.n, "rilgsm.dll", 10) || memmem(m.p, m.n, "RILGSM.DLL", 10) ||
                             memmem(m.p, m.n, "RilGsm.dll", 10));
        unmap(&m);
        if (kind && sha256_file(path, sha) == 0) {
            char *id = strfmt("mde-%s-%.16s%s", kind, sha, radio ? "-radio" : "");
            record = record_of(id);
            free(id);
            pthread_mutex_lock(&seen_lock);
            seen = realloc(seen, sizeof *seen * (nseen + 1));
            strcpy(seen[nseen].sha, sha);
            seen[nseen++].record = strdup(record);
            pthread_mutex_unlock(&seen_lock);
        }
    }
    free(path);
    jstring r = record ? newstr(env, record) : NULL;
    free(record);
    return r;
}

JNIEXPORT jstring JNICALL Java_com_rm_frond_DeviceEmulator_lookupNative(JNIEnv *env, jobject self, jstring jid) {
    char *id = jstr(env, jid), *record = id ? record_of(id) : NULL;
    jstring r = record ? newstr(env, record) : NULL;
    free(id);
    free(record);
    return r;
}

JNIEXPORT jstring JNICALL Java_com_rm_frond_DeviceEmulator_lookupHashNative(JNIEnv *env, jobject self, jstring jsha) {
    char *sha = jstr(env, jsha);
    jstring r = NULL;
    pthread_mutex_lock(&seen_lock);
    for (size_t i = 0; sha && i < nseen && !r; i++)
        if (!strcasecmp(seen[i].sha, sha)) r = newstr(env, seen[i].record);
    pthread_mutex_unlock(&seen_lock);
    free(sha);
    return r;
}
