/* Stand-in for the frondcard library, written for this project from the app's calls: CardTool,
 * the conversions between card files and raw images (make, import, export) and the moves and
 * settles of linked cards' generation files.
 *
 * Replies: "ok <bytes>" or "fail <code> <message>"; the code "cancelled" marks a cancel.
 * A linked card's generation file ".gen-<card>-<N>" is a whole card file of generation N
 * (".held-" before it while it is being written, "-tmp-" in it while staged); settling takes the
 * newest one whose header is sound and whose key, when it carries one, is the card's.
 * ".settling-<card>" holds N while a settle swaps the files in. */
#define _GNU_SOURCE
#include "frondcard.h"

#include <dirent.h>
#include <errno.h>
#include <fcntl.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/stat.h>
#include <unistd.h>

#define CANCELLED "fail cancelled Copy cancelled."

typedef struct { JNIEnv *env; jobject listener, cancel; } job_t;

/* 1 to stop: cancelled, or a callback threw (the exception stays pending). */
static int stop(job_t *j, int64_t done, int64_t total) {
    if (report(j->env, j->listener, "progress", done, total)) return 1;
    return atomic_set(j->env, j->cancel) != 0;
}

static int all_zero(const unsigned char *b, size_t n) {
    for (size_t i = 0; i < n; i++) if (b[i]) return 0;
    return 1;
}

/* Copies n bytes from src (at from) to dst (at to); zero chunks stay holes. 0, -1 I/O, 1 stopped. */
static int copy_range(job_t *j, int src, off_t from, int dst, off_t to, uint64_t n, int sequential) {
    enum { CHUNK = 1 << 20 };
    unsigned char *b = malloc(CHUNK);
    int rc = 0;
    for (uint64_t done = 0; done < n && rc == 0;) {
        if (stop(j, (int64_t)done, (int64_t)n)) { rc = 1; break; }
        size_t k = n - done < CHUNK ? (size_t)(n - done) : CHUNK;
        if (pread_all(src, b, k, from + (off_t)done)) rc = -1;
        else if (sequential ? write_all(dst, b, k) : (!all_zero(b, k) && pwrite_all(dst, b, k, to + (off_t)done))) rc = -1;
        done += k;
    }
    if (rc == 0 && stop(j, (int64_t)n, (int64_t)n)) rc = 1;
    free(b);
    return rc;
}

static char *reply_of(int rc, const char *io, uint64_t bytes) {
    if (rc == 1) return strdup(CANCELLED);
    if (rc < 0) return strfmt("fail io %s", io);
    return strfmt("ok %llu", (unsigned long long)bytes);
}

static char *make(job_t *j, const char *kind, const char *size, const char *out) {
    card_header h;
    char *end;
    long mb = strtol(size, &end, 10);
    if (*end || kind_layout(kind, (int)mb, &h)) return strdup("fail size That card size isn't supported.");
    if (stop(j, 0, (int64_t)h.payload)) return strdup(CANCELLED);
    int fd = open(out, O_RDWR | O_CREAT | O_TRUNC | O_CLOEXEC, 0644);
    if (fd < 0) return strdup("fail io Couldn't create the card file.");
    unsigned char hb[HEADER_BYTES];
    header_encode(&h, hb);
    buf_t err = {0};
    int rc = pwrite_all(fd, hb, sizeof hb, 0) || ftruncate(fd, (off_t)(HEADER_BYTES + h.payload + h.side)) ? -1 : 0;
    if (rc == 0 && format_region(out, HEADER_BYTES, h.payload, NULL, &err)) rc = -2;
    if (rc == 0 && fsync(fd)) rc = -1;
    close(fd);
    buf_free(&err);
    if (rc == 0 && stop(j, (int64_t)h.payload, (int64_t)h.payload)) rc = 1;
    if (rc) unlink(out);
    return rc == -2 ? strdup("fail format Couldn't format the card.") : reply_of(rc, "Couldn't write the card file.", h.payload);
}

/* A raw image, or a card file, becomes a card file of the kind. */
static char *import(job_t *j, int src, const char *kind, const char *out) {
    struct stat st;
    if (fstat(src, &st) || !S_ISREG(st.st_mode)) return strdup("fail io Couldn't read the image.");
    card_header h = {0}, in;
    off_t from = 0;
    uint64_t len = (uint64_t)st.st_size;
    unsigned char magic[12] = {0};
    pread(src, magic, sizeof magic, 0);
    if (header_read(src, &in, 1) == 0) {
        from = HEADER_BYTES;
        len = in.payload;
    } else if (!memcmp(magic, "FRONDMS\0", 8) || !memcmp(magic, "FRONDSD\0", 8))
        return strdup("fail format This card file is in a form Frond can't read.");
    int stick = !strcmp(kind, "ms");
    if (stick) {
        if (stick_side(len, &h.side)) return strdup("fail size That image isn't the size of a Memory Stick.");
        memcpy(h.magic, "FRONDMS\0", 8);
        h.kind = 1;
    } else if (!strcmp(kind, "sd") || !strcmp(kind, "mspro") || !strcmp(kind, "ms-pro")) {
        if (len == 0 || len % 512) return strdup("fail size That image isn't whole 512-byte sectors.");
        memcpy(h.magic, strcmp(kind, "sd") ? "FRONDMSP" : "FRONDSD\0", 8);
    } else return strdup("fail args Unknown card kind.");
    h.payload = len;
    int fd = open(out, O_RDWR | O_CREAT | O_TRUNC | O_CLOEXEC, 0644);
    if (fd < 0) return strdup("fail io Couldn't create the card file.");
    unsigned char hb[HEADER_BYTES];
    header_encode(&h, hb);
    int rc = pwrite_all(fd, hb, sizeof hb, 0) || ftruncate(fd, (off_t)(HEADER_BYTES + h.payload + h.side)) ? -1 : 0;
    if (rc == 0) rc = copy_range(j, src, from, fd, HEADER_BYTES, len, 0);
    if (rc == 0 && fsync(fd)) rc = -1;
    close(fd);
    if (rc) unlink(out);
    return reply_of(rc, "Couldn't copy the image.", len);
}

/* A card file's payload, the card's raw image, goes out. */
static char *export(job_t *j, const char *card, int dst, int sequential) {
    int fd = open(card, O_RDONLY | O_CLOEXEC);
    card_header h;
    if (fd < 0 || header_read(fd, &h, 1)) {
        if (fd >= 0) close(fd);
        return strdup("fail format Couldn't read the card file.");
    }
    if (!sequential && ftruncate(dst, (off_t)h.payload)) sequential = 1;
    int rc = copy_range(j, fd, HEADER_BYTES, dst, 0, h.payload, sequential);
    if (rc == 0 && !sequential && fsync(dst)) rc = -1;
    close(fd);
    return reply_of(rc, "Couldn't write the image.", h.payload);
}

/* Renames, or copies across disks. */
static int move_file(const char *from, const char *to) {
    if (rename(from, to) == 0) return 0;
    if (errno != EXDEV) return -1;
    int in = open(from, O_RDONLY | O_CLOEXEC), out = open(to, O_WRONLY | O_CREAT | O_TRUNC | O_CLOEXEC, 0644);
    job_t none = {0};
    struct stat st;
    int rc = in < 0 || out < 0 || fstat(in, &st) ? -1 : copy_range(&none, in, 0, out, 0, (uint64_t)st.st_size, 1);
    if (rc == 0 && fsync(out)) rc = -1;
    if (in >= 0) close(in);
    if (out >= 0) close(out);
    if (rc == 0) unlink(from);
    else unlink(to);
    return rc;
}

typedef struct { char *name; uint64_t n; int held, tmp; } gen_t;

/* The generation files of a card in its folder. */
static int gens_of(const char *card, gen_t **out) {
    char *dir = dir_of(card), *prefix = strfmt(".gen-%s-", base_of(card));
    size_t pl = strlen(prefix);
    int n = 0;
    *out = NULL;
    DIR *d = opendir(dir);
    struct dirent *e;
    while (d && (e = readdir(d))) {
        int held = !strncmp(e->d_name, ".held-", 6);
        const char *name = e->d_name + (held ? 6 : 0);
        if (strncmp(name, prefix, pl)) continue;
        *out = realloc(*out, sizeof(gen_t) * (size_t)(n + 1));
        (*out)[n].name = strdup(e->d_name);
        (*out)[n].n = strtoull(name + pl, NULL, 10);
        (*out)[n].held = held;
        (*out)[n].tmp = strstr(name + pl, "-tmp-") != NULL;
        n++;
    }
    if (d) closedir(d);
    free(dir);
    free(prefix);
    return n;
}

static void gens_free(gen_t *g, int n) {
    for (int i = 0; i < n; i++) free(g[i].name);
    free(g);
}

static char *move_linked(const char *from, const char *to) {
    char *sdir = dir_of(from), *ddir = dir_of(to);
    gen_t *g;
    int n = gens_of(from, &g), rc = 0;
    for (int i = 0; i < n && rc == 0; i++) {
        const char *rest = g[i].name + (g[i].held ? 6 : 0) + 5 + strlen(base_of(from));
        char *a = strfmt("%s/%s", sdir, g[i].name);
        char *b = strfmt("%s/%s.gen-%s%s", ddir, g[i].held ? ".held-" : "", base_of(to), rest);
        rc = move_file(a, b);
        free(a);
        free(b);
    }
    char *mark = strfmt("%s/.settling-%s", sdir, base_of(from));
    if (rc == 0 && access(mark, F_OK) == 0) {
        char *dm = strfmt("%s/.settling-%s", ddir, base_of(to));
        rc = move_file(mark, dm);
        free(dm);
    }
    if (rc == 0) rc = move_file(from, to);
    if (rc == 0) { fsync_dir(from); fsync_dir(to); }
    free(mark);
    gens_free(g, n);
    free(sdir);
    free(ddir);
    return rc ? strdup("fail io Couldn't move the card file.") : strdup("ok 0");
}

/* Swaps generation N in over the card and clears the generation files up to it. */
static int finish_settle(const char *card, uint64_t n, const char *mark) {
    char *dir = dir_of(card);
    gen_t *g;
    int count = gens_of(card, &g), rc = 0;
    for (int i = 0; i < count; i++) {
        if (g[i].held || g[i].tmp || g[i].n != n) continue;
        char *p = strfmt("%s/%s", dir, g[i].name);
        rc = rename(p, card);
        free(p);
        g[i].name[0] = 0;
    }
    if (rc == 0) {
        fsync_dir(card);
        for (int i = 0; i < count; i++) {
            if (!g[i].name[0] || g[i].n > n) continue;
            char *p = strfmt("%s/%s", dir, g[i].name);
            unlink(p);
            free(p);
        }
        unlink(mark);
        fsync_dir(card);
    }
    gens_free(g, count);
    free(dir);
    return rc;
}

static char *settle_linked(const char *card, const char *key) {
    if (strlen(key) != 32 || strspn(key, "0123456789abcdef") != 32) return strdup("fail args That isn't a card key.");
    char *dir = dir_of(card), *mark = strfmt("%s/.settling-%s", dir, base_of(card));
    gen_t *g;
    int n = gens_of(card, &g);
    int64_t size = -1;
    int cfd = open(card, O_RDONLY | O_CLOEXEC);
    card_header ch;
    if (cfd >= 0) {
        if (header_read(cfd, &ch, 1) == 0) size = (int64_t)ch.payload;
        close(cfd);
    }
    int best = -1;
    for (int i = 0; i < n; i++) {
        if (g[i].held || g[i].tmp) continue;
        char *p = strfmt("%s/%s", dir, g[i].name);
        int fd = open(p, O_RDONLY | O_CLOEXEC);
        card_header h;
        int sound = fd >= 0 && header_read(fd, &h, 1) == 0 && h.generation == g[i].n &&
            (size < 0 || (int64_t)h.payload == size) && (!h.key[0] || !memcmp(h.key, key, 32));
        if (fd >= 0) close(fd);
        free(p);
        if (sound && (best < 0 || g[i].n > g[best].n)) best = i;
    }
    char *reply;
    if (best < 0) reply = strdup(n ? "fail linked The card's saved changes can't be read." : "ok 0");
    else {
        FILE *f = fopen(mark, "w");
        int ok = f && fprintf(f, "%llu\n", (unsigned long long)g[best].n) > 0;
        if (f && (fflush(f) || fsync(fileno(f)))) ok = 0;
        if (f) fclose(f);
        reply = ok && finish_settle(card, g[best].n, mark) == 0 ? strdup("ok 0") :
            strdup("fail io Couldn't settle the card's saved changes.");
    }
    gens_free(g, n);
    free(dir);
    free(mark);
    return reply;
}

/* A settle that stopped part way is finished from its marker. */
static char *recover_linked(const char *card) {
    char *dir = dir_of(card), *mark = strfmt("%s/.settling-%s", dir, base_of(card));
    FILE *f = fopen(mark, "r");
    unsigned long long n = 0;
    int rc = 0;
    if (f) {
        if (fscanf(f, "%llu", &n) != 1) n = 0;
        fclose(f);
        rc = finish_settle(card, n, mark);
    }
    free(dir);
    free(mark);
    return rc ? strdup("fail io Couldn't finish the card's last settle.") : strdup("ok 0");
}

JNIEXPORT jstring JNICALL Java_com_rm_frond_CardTool_run(JNIEnv *env, jclass cls, jobjectArray args, jobject listener, jobject cancel) {
    job_t j = {env, listener, cancel};
    jsize n = args ? (*env)->GetArrayLength(env, args) : 0;
    char *a[5] = {0};
    for (jsize i = 0; i < n && i < 5; i++) {
        jstring s = (*env)->GetObjectArrayElement(env, args, i);
        a[i] = s ? jstr(env, s) : strdup("");
    }
    char *r = NULL;
    const char *cmd = a[0] ? a[0] : "";
    if (!strcmp(cmd, "make") && n == 4) r = make(&j, a[1], a[2], a[3]);
    else if (!strcmp(cmd, "import") && n == 4) {
        int src = open(a[1], O_RDONLY | O_CLOEXEC);
        r = src < 0 ? strdup("fail io Couldn't read the image.") : import(&j, src, a[2], a[3]);
        if (src >= 0) close(src);
    } else if (!strcmp(cmd, "export") && n == 3) {
        int dst = open(a[2], O_RDWR | O_CREAT | O_TRUNC | O_CLOEXEC, 0644);
        r = dst < 0 ? strdup("fail io Couldn't create the image.") : export(&j, a[1], dst, 0);
        if (dst >= 0) close(dst);
        if (strncmp(r, "ok", 2)) unlink(a[2]);
    } else if (!strcmp(cmd, "move-linked") && n == 3) r = move_linked(a[1], a[2]);
    else if (!strcmp(cmd, "settle-linked") && n == 3) r = settle_linked(a[1], a[2]);
    else if (!strcmp(cmd, "recover-linked") && n == 2) r = recover_linked(a[1]);
    else r = strfmt("fail args Unknown card tool command: %s", cmd);
    for (int i = 0; i < 5; i++) free(a[i]);
    jstring out = (*env)->ExceptionCheck(env) ? NULL : newstr(env, r);
    free(r);
    return out;
}

/* The descriptor is the caller's: it is read from its start and left open. */
JNIEXPORT jstring JNICALL Java_com_rm_frond_CardTool_importFd(JNIEnv *env, jclass cls, jint fd, jstring jkind, jstring jdest, jobject listener, jobject cancel) {
    job_t j = {env, listener, cancel};
    char *kind = jstr(env, jkind), *dest = jstr(env, jdest), *r;
    struct stat st;
    if (!kind || !dest) r = strdup("fail args No card file to import into.");
    else if (fstat(fd, &st) == 0 && S_ISREG(st.st_mode)) r = import(&j, fd, kind, dest);
    else {
        /* A pipe is read once into a staging file beside the card. */
        char *stage = strfmt("%s.import-tmp", dest);
        int tmp = open(stage, O_RDWR | O_CREAT | O_TRUNC | O_CLOEXEC, 0600);
        char b[1 << 16];
        ssize_t k;
        int rc = tmp < 0 ? -1 : 0;
        while (rc == 0 && (k = read(fd, b, sizeof b)) != 0) {
            if (k < 0) { if (errno != EINTR) rc = -1; continue; }
            if (write_all(tmp, b, (size_t)k)) rc = -1;
            else if (atomic_set(env, cancel) != 0) rc = 1;
        }
        r = rc == 0 ? import(&j, tmp, kind, dest) : reply_of(rc, "Couldn't read the image.", 0);
        if (tmp >= 0) close(tmp);
        unlink(stage);
        free(stage);
    }
    free(kind);
    free(dest);
    jstring out = (*env)->ExceptionCheck(env) ? NULL : newstr(env, r);
    free(r);
    return out;
}

JNIEXPORT jstring JNICALL Java_com_rm_frond_CardTool_exportFd(JNIEnv *env, jclass cls, jstring jcard, jint fd, jobject listener, jobject cancel) {
    job_t j = {env, listener, cancel};
    char *card = jstr(env, jcard), *r;
    struct stat st;
    int regular = fstat(fd, &st) == 0 && S_ISREG(st.st_mode) && lseek(fd, 0, SEEK_CUR) == 0;
    r = card ? export(&j, card, fd, !regular) : strdup("fail args No card to export.");
    free(card);
    jstring out = (*env)->ExceptionCheck(env) ? NULL : newstr(env, r);
    free(r);
    return out;
}
