/* Stand-in for the frondcard library, written for this project from the app's calls:
 * CardStorage's fat* calls. The FAT work is handed to Debian's mtools (mdir, mshowfat, minfo,
 * mcopy, mmd, mdel, mdeltree, mren, mmove) run on the card's volume as "<file>@@<offset>", and to
 * dosfstools' fsck.fat for the check. Existing entries are named to mtools by their short names,
 * which carry no wildcard characters; listings are read from mdir and mshowfat. */
#define _GNU_SOURCE
#include "frondcard.h"

#include <errno.h>
#include <fcntl.h>
#include <signal.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <strings.h>
#include <sys/stat.h>
#include <unistd.h>

typedef struct { char *name, *shortname; int dir; int64_t size; int cluster, date, time; } ent_t;
typedef struct { char *path; ent_t *e; int n; int64_t free; } listing_t;

typedef struct {
    card_t *card;
    char *spec;
    off_t volume;
    listing_t *cache;
    int ncache;
    int64_t written;
    int committed;
} fat_t;

#define FAT(h) ((fat_t *)(intptr_t)(h))
#define ROOT "::/"

static char *join(const char *dir, const char *name) {
    return strfmt("%s%s%s", dir, dir[strlen(dir) - 1] == '/' ? "" : "/", name);
}

static void listing_free(listing_t *l) {
    for (int i = 0; i < l->n; i++) { free(l->e[i].name); free(l->e[i].shortname); }
    free(l->e);
    free(l->path);
}

static void forget(fat_t *f) {
    for (int i = 0; i < f->ncache; i++) listing_free(&f->cache[i]);
    free(f->cache);
    f->cache = NULL;
    f->ncache = 0;
}

/* Runs one mtools command on the volume: argv[0] is the tool, the rest follow "-i <volume>". */
static int mt(fat_t *f, const char **args, buf_t *out, buf_t *err) {
    const char *argv[16];
    int n = 0;
    argv[n++] = args[0];
    argv[n++] = "-i";
    argv[n++] = f->spec;
    for (int i = 1; args[i] && n < 15; i++) argv[n++] = args[i];
    argv[n] = NULL;
    return run_tool((char *const *)argv, out, err);
}

typedef struct { long ssize, csize, reserved, fats, slots, small, fatlen, big, bigfat; } geometry_t;

static int geometry(fat_t *f, geometry_t *g) {
    buf_t out = {0};
    const char *args[] = {"minfo", "::", NULL};
    memset(g, 0, sizeof *g);
    int rc = mt(f, args, &out, NULL);
    static const struct { const char *key; size_t at; } keys[] = {
        {"sector size:", offsetof(geometry_t, ssize)}, {"cluster size:", offsetof(geometry_t, csize)},
        {"reserved (boot) sectors:", offsetof(geometry_t, reserved)}, {"fats:", offsetof(geometry_t, fats)},
        {"max available root directory slots:", offsetof(geometry_t, slots)},
        {"small size:", offsetof(geometry_t, small)}, {"sectors per fat:", offsetof(geometry_t, fatlen)},
        {"big size:", offsetof(geometry_t, big)}, {"Big fatlen=", offsetof(geometry_t, bigfat)}};
    for (char *line = buf_cstr(&out); rc == 0 && *line;) {
        for (size_t i = 0; i < sizeof keys / sizeof *keys; i++)
            if (!strncmp(line, keys[i].key, strlen(keys[i].key)))
                *(long *)((char *)g + keys[i].at) = strtol(line + strlen(keys[i].key), NULL, 10);
        char *nl = strchr(line, '\n');
        line = nl ? nl + 1 : line + strlen(line);
    }
    buf_free(&out);
    if (!g->fatlen) g->fatlen = g->bigfat;
    return rc == 0 && g->ssize && g->csize ? 0 : -1;
}

static const char *skip_chars(const char *p, int n) {
    while (n-- > 0 && *p && *p != '\n') {
        p++;
        while ((*p & 0xC0) == 0x80) p++;
    }
    return p;
}

static char *trimmed(const char *a, const char *b) {
    while (b > a && b[-1] == ' ') b--;
    return strndup(a, (size_t)(b - a));
}

static char *upper(const char *s) {
    char *u = strdup(s);
    for (char *p = u; *p; p++) if (*p >= 'a' && *p <= 'z') *p -= 32;
    return u;
}

/* One mdir line: "BASE     EXT  size|<DIR> yyyy-mm-dd  hh:mm[  long name]". */
static int parse_line(const char *line, const char *end, ent_t *e) {
    const char *p = skip_chars(line, 8);
    if (p >= end || *p != ' ') return -1;
    char *base = trimmed(line, p);
    const char *ext0 = p + 1, *ext1 = skip_chars(ext0, 3);
    char *ext = trimmed(ext0, ext1);
    p = ext1;
    while (p < end && *p == ' ') p++;
    int dir = !strncmp(p, "<DIR>", 5);
    long long size = dir ? 0 : strtoll(p, NULL, 10);
    while (p < end && *p != ' ') p++;
    while (p < end && *p == ' ') p++;
    int y = 0, mo = 0, d = 0, h = 0, mi = 0;
    sscanf(p, "%d-%d-%d", &y, &mo, &d);
    while (p < end && *p != ' ') p++;
    while (p < end && *p == ' ') p++;
    sscanf(p, "%d:%d", &h, &mi);
    while (p < end && *p != ' ') p++;
    char *shortname = *ext ? strfmt("%s.%s", base, ext) : strdup(base);
    if (!strcmp(shortname, ".") || !strcmp(shortname, "..")) {
        free(base); free(ext); free(shortname);
        return 1;
    }
    e->name = end - p > 2 && p[0] == ' ' && p[1] == ' ' ? strndup(p + 2, (size_t)(end - p - 2)) : strdup(shortname);
    e->shortname = upper(shortname);
    e->dir = dir;
    e->size = size;
    e->cluster = 0;
    e->date = y >= 1980 ? (y - 1980) << 9 | mo << 5 | d : 0;
    e->time = h << 11 | mi << 5;
    free(base);
    free(ext);
    free(shortname);
    return 0;
}

/* The entries of a folder, by its mtools path; kept until the next change. */
static listing_t *list_dir(fat_t *f, const char *mpath) {
    for (int i = 0; i < f->ncache; i++)
        if (!strcmp(f->cache[i].path, mpath)) return &f->cache[i];
    buf_t out = {0};
    const char *args[] = {"mdir", "-a", mpath, NULL};
    if (mt(f, args, &out, NULL) != 0) { buf_free(&out); return NULL; }
    listing_t l = {strdup(mpath), NULL, 0, -1};
    for (char *line = buf_cstr(&out), *next; *line; line = next) {
        char *end = strchr(line, '\n');
        next = end ? end + 1 : line + strlen(line);
        if (!end) end = next;
        if (*line == ' ' || line == end) {
            if (strstr(line, "bytes free") && strstr(line, "bytes free") < end) {
                int64_t v = 0;
                for (char *p = line; p < end && !(*p >= 'a' && *p <= 'z'); p++)
                    if (*p >= '0' && *p <= '9') v = v * 10 + (*p - '0');
                l.free = v;
            }
            continue;
        }
        if (!strncmp(line, "Directory for", 13) || !strncmp(line, "No files", 8)) continue;
        ent_t e;
        if (parse_line(line, end, &e)) continue;
        l.e = realloc(l.e, sizeof(ent_t) * (size_t)(l.n + 1));
        l.e[l.n++] = e;
    }
    buf_free(&out);
    /* First clusters come from mshowfat: "<path> <first-last> ..." or "... empty file". */
    if (l.n) {
        char **paths = calloc((size_t)l.n, sizeof(char *));
        const char **argv = calloc((size_t)l.n + 4, sizeof(char *));
        argv[0] = "mshowfat";
        argv[1] = "-i";
        argv[2] = f->spec;
        for (int i = 0; i < l.n; i++) argv[i + 3] = paths[i] = join(mpath, l.e[i].shortname);
        buf_t fo = {0};
        run_tool((char *const *)argv, &fo, NULL);
        char *text = buf_cstr(&fo);
        for (int i = 0; i < l.n; i++) {
            size_t pl = strlen(paths[i]);
            for (char *line = text; line && *line;) {
                if (!strncmp(line, paths[i], pl) && line[pl] == ' ') {
                    char *lt = strchr(line + pl, '<'), *nl = strchr(line, '\n');
                    if (lt && (!nl || lt < nl)) l.e[i].cluster = atoi(lt + 1);
                    break;
                }
                line = strchr(line, '\n');
                if (line) line++;
            }
            card_remember(f->card, l.e[i].cluster, paths[i]);
            free(paths[i]);
        }
        buf_free(&fo);
        free(paths);
        free(argv);
    }
    f->cache = realloc(f->cache, sizeof(listing_t) * (size_t)(f->ncache + 1));
    f->cache[f->ncache] = l;
    return &f->cache[f->ncache++];
}

static int same_name(const ent_t *e, const char *name) {
    return !strcasecmp(e->name, name) || !strcasecmp(e->shortname, name);
}

static ent_t *find_in(listing_t *l, const char *name) {
    for (int i = 0; l && i < l->n; i++)
        if (same_name(&l->e[i], name)) return &l->e[i];
    return NULL;
}

/* Walks a card path to its mtools path. 0 found (*e NULL for the root), -1 not found. */
typedef struct { char *mpath, *parent; ent_t e; int root; } found_t;

static void found_free(found_t *r) {
    free(r->mpath);
    free(r->parent);
    if (!r->root) { free(r->e.name); free(r->e.shortname); }
}

static int resolve(fat_t *f, const char *path, found_t *r) {
    memset(r, 0, sizeof *r);
    r->mpath = strdup(ROOT);
    r->root = 1;
    char *copy = strdup(path), *save = NULL;
    for (char *part = strtok_r(copy, "/", &save); part; part = strtok_r(NULL, "/", &save)) {
        if (!r->root && !r->e.dir) goto missing;
        listing_t *l = list_dir(f, r->mpath);
        ent_t *e = find_in(l, part);
        if (!e) goto missing;
        free(r->parent);
        if (!r->root) { free(r->e.name); free(r->e.shortname); }
        r->parent = r->mpath;
        r->mpath = join(r->parent, e->shortname);
        r->e = *e;
        r->e.name = strdup(e->name);
        r->e.shortname = strdup(e->shortname);
        r->root = 0;
    }
    free(copy);
    return 0;
missing:
    free(copy);
    found_free(r);
    memset(r, 0, sizeof *r);
    r->root = 1;
    return -1;
}

static const char *last_part(const char *path, char *buf, size_t n) {
    const char *end = path + strlen(path);
    while (end > path && end[-1] == '/') end--;
    const char *start = end;
    while (start > path && start[-1] != '/') start--;
    snprintf(buf, n, "%.*s", (int)(end - start), start);
    return buf;
}

static void fat_error(JNIEnv *env, const char *fmt, const char *name) {
    char *m = strfmt(fmt, name);
    throw_fat(env, m);
    free(m);
}

/* Resolves a path that must exist; throws "<name> isn't on the card." otherwise. */
static int need(JNIEnv *env, fat_t *f, const char *path, found_t *r) {
    if (resolve(f, path, r) == 0) return 0;
    char b[1024];
    fat_error(env, "%s isn't on the card.", last_part(path, b, sizeof b));
    return -1;
}

static int need_folder(JNIEnv *env, fat_t *f, const char *path, found_t *r) {
    if (need(env, f, path, r)) return -1;
    if (r->root || r->e.dir) return 0;
    fat_error(env, "%s isn't a folder.", r->e.name);
    found_free(r);
    return -1;
}

static int name_ok(JNIEnv *env, jstring jname) {
    extern JNIEXPORT void JNICALL Java_com_rm_frond_CardStorage_checkName(JNIEnv *, jclass, jstring);
    Java_com_rm_frond_CardStorage_checkName(env, NULL, jname);
    return (*env)->ExceptionCheck(env) ? -1 : 0;
}

/* A name already in the folder, by long or short name, without case. */
static int clash(JNIEnv *env, fat_t *f, const char *folder, const char *name, const char *except) {
    listing_t *l = list_dir(f, folder);
    for (int i = 0; l && i < l->n; i++) {
        if (except && !strcmp(l->e[i].shortname, except)) continue;
        if (same_name(&l->e[i], name)) { fat_error(env, "%s is already there.", name); return -1; }
    }
    return 0;
}

static int64_t free_bytes(fat_t *f) {
    listing_t *l = list_dir(f, ROOT);
    return l ? l->free : -1;
}

static int64_t size_of(fat_t *f, const char *mpath, const ent_t *e) {
    if (e && !e->dir) return e->size;
    int64_t total = 0;
    listing_t *l = list_dir(f, mpath);
    int n = l ? l->n : 0;
    for (int i = 0; i < n; i++) {
        l = list_dir(f, mpath);
        ent_t copy = l->e[i];
        char *child = join(mpath, copy.shortname);
        total += size_of(f, child, &copy);
        free(child);
    }
    return total;
}

/* A change ran: listings are stale, the volume has changed. */
static void changed(fat_t *f, int64_t bytes) {
    forget(f);
    f->committed = 1;
    f->written += bytes;
}

static void tool_failed(JNIEnv *env, buf_t *err, const char *what, const char *name) {
    if (strstr(buf_cstr(err), "Disk full") || strstr(err->p, "No free cluster") || strstr(err->p, "No space"))
        fat_error(env, "There isn't enough space on the card for %s.", name);
    else fat_error(env, what, name);
}

/* Removes an entry by its mtools path. */
static int remove_entry(fat_t *f, const char *mpath, int dir) {
    const char *args[] = {dir ? "mdeltree" : "mdel", mpath, NULL};
    int rc = mt(f, args, NULL, NULL);
    changed(f, 0);
    return rc;
}

/* Removes whatever a failed write left under a name in a folder. */
static void drop_partial(fat_t *f, const char *folder, const char *name) {
    forget(f);
    ent_t *e = find_in(list_dir(f, folder), name);
    if (!e) return;
    char *p = join(folder, e->shortname);
    remove_entry(f, p, e->dir);
    free(p);
}

static jobjectArray entries_array(JNIEnv *env, ent_t *e, int n) {
    jclass obj = (*env)->FindClass(env, "java/lang/Object");
    jobjectArray a = (*env)->NewObjectArray(env, 1 + 2 * n, obj, NULL);
    jlongArray nums = (*env)->NewLongArray(env, 5 * n);
    if (!a || !nums) return NULL;
    for (int i = 0; i < n; i++) {
        jlong v[5] = {e[i].dir, e[i].size, e[i].cluster, e[i].date, e[i].time};
        (*env)->SetLongArrayRegion(env, nums, 5 * i, 5, v);
        jstring s1 = newstr(env, e[i].name), s2 = newstr(env, e[i].shortname);
        (*env)->SetObjectArrayElement(env, a, 1 + 2 * i, s1);
        (*env)->SetObjectArrayElement(env, a, 2 + 2 * i, s2);
        (*env)->DeleteLocalRef(env, s1);
        (*env)->DeleteLocalRef(env, s2);
    }
    (*env)->SetObjectArrayElement(env, a, 0, nums);
    return a;
}

/* ---- JNI ---- */

JNIEXPORT jlong JNICALL Java_com_rm_frond_CardStorage_fatOpen(JNIEnv *env, jclass cls, jlong card) {
    card_t *c = (card_t *)(intptr_t)card;
    if (card_live(env, c)) return 0;
    off_t vol;
    if (fat_volume_at(card_fd(c), card_offset(c), card_payload(c), &vol)) {
        throw_fat(env, "The card isn't formatted.");
        return 0;
    }
    fat_t *f = calloc(1, sizeof *f);
    f->card = c;
    f->volume = vol;
    f->spec = strfmt("%s@@%lld", card_path(c), (long long)vol);
    if (!list_dir(f, ROOT)) {
        free(f->spec);
        free(f);
        throw_fat(env, "Couldn't read the card's files.");
        return 0;
    }
    return (jlong)(intptr_t)f;
}

JNIEXPORT void JNICALL Java_com_rm_frond_CardStorage_fatClose(JNIEnv *env, jclass cls, jlong h) {
    fat_t *f = FAT(h);
    if (!f) return;
    forget(f);
    free(f->spec);
    free(f);
}

/* [cluster bytes, free bytes, total bytes, bytes written, committed, FAT bits] */
JNIEXPORT jlongArray JNICALL Java_com_rm_frond_CardStorage_fatNumbers(JNIEnv *env, jclass cls, jlong h) {
    fat_t *f = FAT(h);
    geometry_t g;
    if (card_live(env, f->card)) return NULL;
    if (geometry(f, &g)) { throw_fat(env, "Couldn't read the card's files."); return NULL; }
    long total = g.small ? g.small : g.big;
    long data = total - g.reserved - g.fats * g.fatlen - (g.slots * 32 + g.ssize - 1) / g.ssize;
    long clusters = data / g.csize;
    jlong v[6] = {g.ssize * g.csize, free_bytes(f), (jlong)clusters * g.ssize * g.csize, f->written, f->committed,
                  clusters < 4085 ? 12 : clusters < 65525 ? 16 : 32};
    jlongArray a = (*env)->NewLongArray(env, 6);
    if (a) (*env)->SetLongArrayRegion(env, a, 0, 6, v);
    return a;
}

JNIEXPORT jboolean JNICALL Java_com_rm_frond_CardStorage_fatCopiesMatch(JNIEnv *env, jclass cls, jlong h) {
    fat_t *f = FAT(h);
    geometry_t g;
    if (card_live(env, f->card)) return 0;
    if (geometry(f, &g)) { throw_fat(env, "Couldn't read the card's files."); return 0; }
    size_t n = (size_t)(g.fatlen * g.ssize);
    unsigned char *a = malloc(n), *b = malloc(n);
    off_t first = f->volume + (off_t)g.reserved * g.ssize;
    int same = pread_all(card_fd(f->card), a, n, first) == 0;
    for (long i = 1; same && i < g.fats; i++)
        same = pread_all(card_fd(f->card), b, n, first + (off_t)(i * (long)n)) == 0 && !memcmp(a, b, n);
    free(a);
    free(b);
    return (jboolean)same;
}

/* fsck.fat reads whole files only, so the volume is checked in a copy beside the card. */
JNIEXPORT jobjectArray JNICALL Java_com_rm_frond_CardStorage_fatCheck(JNIEnv *env, jclass cls, jlong h) {
    fat_t *f = FAT(h);
    if (card_live(env, f->card)) return NULL;
    char *copy = strfmt("%s.check-%d", card_path(f->card), (int)getpid());
    int out = open(copy, O_RDWR | O_CREAT | O_TRUNC | O_CLOEXEC, 0600);
    uint64_t len = card_payload(f->card) - (uint64_t)(f->volume - card_offset(f->card));
    int rc = out < 0 || ftruncate(out, (off_t)len) ? -1 : 0;
    unsigned char *b = malloc(1 << 20);
    for (uint64_t at = 0; rc == 0 && at < len; at += 1 << 20) {
        size_t k = len - at < (1 << 20) ? (size_t)(len - at) : 1 << 20;
        int zero = 1;
        if (pread_all(card_fd(f->card), b, k, f->volume + (off_t)at)) rc = -1;
        for (size_t i = 0; rc == 0 && i < k && zero; i++) zero = !b[i];
        if (rc == 0 && !zero && pwrite_all(out, b, k, (off_t)at)) rc = -1;
    }
    free(b);
    if (out >= 0) close(out);
    buf_t text = {0};
    if (rc == 0) {
        char *argv[] = {"fsck.fat", "-n", copy, NULL};
        rc = run_tool(argv, &text, &text);
    }
    unlink(copy);
    free(copy);
    jclass str = (*env)->FindClass(env, "java/lang/String");
    if (rc < 0) { buf_free(&text); throw_fat(env, "Couldn't check the card."); return NULL; }
    /* A clean volume has no problems; otherwise every line but the banner and the summary. */
    char *lines[256];
    int n = 0;
    for (char *line = buf_cstr(&text), *next; rc && *line && n < 256; line = next) {
        char *nl = strchr(line, '\n');
        next = nl ? nl + 1 : line + strlen(line);
        if (nl) *nl = 0;
        if (!*line || !strncmp(line, "fsck.fat ", 9) || strstr(line, " files, ") || strstr(line, "Leaving filesystem")) continue;
        lines[n++] = line;
    }
    jobjectArray a = (*env)->NewObjectArray(env, n, str, NULL);
    for (int i = 0; a && i < n; i++) {
        jstring s = newstr(env, lines[i]);
        (*env)->SetObjectArrayElement(env, a, i, s);
        (*env)->DeleteLocalRef(env, s);
    }
    buf_free(&text);
    return a;
}

JNIEXPORT jobjectArray JNICALL Java_com_rm_frond_CardStorage_fatList(JNIEnv *env, jclass cls, jlong h, jstring jpath) {
    fat_t *f = FAT(h);
    if (card_live(env, f->card)) return NULL;
    char *path = jstr(env, jpath);
    found_t r;
    jobjectArray a = NULL;
    if (need_folder(env, f, path, &r) == 0) {
        listing_t *l = list_dir(f, r.mpath);
        if (!l) throw_fat(env, "Couldn't read the card's files.");
        else a = entries_array(env, l->e, l->n);
        found_free(&r);
    }
    free(path);
    return a;
}

JNIEXPORT jobjectArray JNICALL Java_com_rm_frond_CardStorage_fatFind(JNIEnv *env, jclass cls, jlong h, jstring jpath) {
    fat_t *f = FAT(h);
    if (card_live(env, f->card)) return NULL;
    char *path = jstr(env, jpath);
    found_t r;
    jobjectArray a = NULL;
    if (resolve(f, path, &r) == 0) {
        if (!r.root) a = entries_array(env, &r.e, 1);
        found_free(&r);
    }
    free(path);
    return a;
}

JNIEXPORT jlong JNICALL Java_com_rm_frond_CardStorage_fatSizeOf(JNIEnv *env, jclass cls, jlong h, jstring jpath) {
    fat_t *f = FAT(h);
    if (card_live(env, f->card)) return 0;
    char *path = jstr(env, jpath);
    found_t r;
    jlong n = 0;
    if (need(env, f, path, &r) == 0) {
        n = size_of(f, r.mpath, r.root ? NULL : &r.e);
        found_free(&r);
    }
    free(path);
    return n;
}

/* Finds a file by its first cluster: remembered from listings, else searched for. */
static char *by_cluster(fat_t *f, const char *mpath, int cluster, const char *name) {
    listing_t *l = list_dir(f, mpath);
    int n = l ? l->n : 0;
    for (int i = 0; i < n; i++) {
        l = list_dir(f, mpath);
        if (l->e[i].cluster == cluster && !strcmp(l->e[i].name, name)) return join(mpath, l->e[i].shortname);
    }
    for (int i = 0; i < n; i++) {
        l = list_dir(f, mpath);
        if (!l->e[i].dir) continue;
        char *child = join(mpath, l->e[i].shortname), *hit = by_cluster(f, child, cluster, name);
        free(child);
        if (hit) return hit;
    }
    return NULL;
}

static int stream_write(JNIEnv *env, jobject out, jbyteArray arr, const char *b, jsize n) {
    jclass k = (*env)->GetObjectClass(env, out);
    jmethodID m = (*env)->GetMethodID(env, k, "write", "([BII)V");
    (*env)->DeleteLocalRef(env, k);
    (*env)->SetByteArrayRegion(env, arr, 0, n, (const jbyte *)b);
    (*env)->CallVoidMethod(env, out, m, arr, 0, n);
    return (*env)->ExceptionCheck(env) ? -1 : 0;
}

static void kill_child(child_t *c) {
    kill(c->pid, SIGKILL);
    child_wait(c, NULL);
}

JNIEXPORT void JNICALL Java_com_rm_frond_CardStorage_fatRead(JNIEnv *env, jclass cls, jlong h, jstring jname, jboolean directory, jlong size, jint cluster, jobject out) {
    fat_t *f = FAT(h);
    if (card_live(env, f->card)) return;
    char *name = jstr(env, jname);
    if (directory) { fat_error(env, "%s is a folder.", name); free(name); return; }
    if (size <= 0 || cluster <= 0) { free(name); return; }
    const char *known = card_recall(f->card, cluster);
    char *path = NULL;
    if (known) {
        /* The remembered path must still hold that file. */
        char *parent = strndup(known, (size_t)(strrchr(known, '/') - known));
        if (!*parent || parent[strlen(parent) - 1] == ':') { free(parent); parent = strdup(ROOT); }
        ent_t *e = find_in(list_dir(f, parent), base_of(known));
        if (e && e->cluster == cluster) path = strdup(known);
        free(parent);
    }
    if (!path) path = by_cluster(f, ROOT, cluster, name);
    if (!path) { fat_error(env, "%s isn't on the card.", name); free(name); return; }
    const char *argv[] = {"mcopy", "-i", f->spec, path, "-", NULL};
    child_t c;
    if (child_start(&c, (char *const *)argv, 0, 1, -1, -1)) { fat_error(env, "Couldn't read %s.", name); goto done; }
    jbyteArray arr = (*env)->NewByteArray(env, 1 << 16);
    char b[1 << 16];
    int64_t total = 0;
    ssize_t k;
    while ((k = read(c.out, b, sizeof b)) != 0) {
        if (k < 0) { if (errno == EINTR) continue; break; }
        if (stream_write(env, out, arr, b, (jsize)k)) { kill_child(&c); goto done; }
        total += k;
    }
    buf_t err = {0};
    if (child_wait(&c, &err) != 0 || total != size) fat_error(env, "Couldn't read %s.", name);
    buf_free(&err);
done:
    free(path);
    free(name);
}

static int stream_read(JNIEnv *env, jobject in, jbyteArray arr, char *b, jsize n) {
    jclass k = (*env)->GetObjectClass(env, in);
    jmethodID m = (*env)->GetMethodID(env, k, "read", "([BII)I");
    (*env)->DeleteLocalRef(env, k);
    jint r = (*env)->CallIntMethod(env, in, m, arr, 0, n);
    if ((*env)->ExceptionCheck(env)) return -2;
    if (r > 0) (*env)->GetByteArrayRegion(env, arr, 0, r, (jbyte *)b);
    return r;
}

JNIEXPORT void JNICALL Java_com_rm_frond_CardStorage_fatAdd(JNIEnv *env, jclass cls, jlong h, jstring jpath, jstring jname, jobject in, jlong size, jlong modified) {
    fat_t *f = FAT(h);
    if (card_live(env, f->card) || name_ok(env, jname)) return;
    char *path = jstr(env, jpath), *name = jstr(env, jname), *target = NULL;
    found_t r;
    if (need_folder(env, f, path, &r)) goto out;
    int64_t room = free_bytes(f);
    if (clash(env, f, r.mpath, name, NULL)) goto done;
    if (room >= 0 && size > room) { fat_error(env, "There isn't enough space on the card for %s.", name); goto done; }
    if (card_begin_write(env, f->card, "add")) goto done;
    target = join(r.mpath, name);
    const char *argv[] = {"mcopy", "-D", "s", "-i", f->spec, "-", target, NULL};
    child_t c;
    if (child_start(&c, (char *const *)argv, 1, 0, -1, -1)) { fat_error(env, "Couldn't write %s.", name); goto done; }
    changed(f, 0);
    jbyteArray arr = (*env)->NewByteArray(env, 1 << 16);
    char b[1 << 16];
    int64_t sent = 0;
    int failed = 0;
    while (sent < size) {
        jsize want = size - sent < (int64_t)sizeof b ? (jsize)(size - sent) : (jsize)sizeof b;
        int k = stream_read(env, in, arr, b, want);
        if (k == -2) { kill_child(&c); drop_partial(f, r.mpath, name); goto done; }
        if (k < 0) { failed = 1; break; }
        if (k == 0) continue;
        if (write_all(c.in, b, (size_t)k)) break;
        sent += k;
    }
    buf_t err = {0};
    if (failed) {
        kill_child(&c);
        drop_partial(f, r.mpath, name);
        fat_error(env, "Couldn't read all of %s.", name);
    } else if (sent < size) {
        /* mcopy stopped taking data: its errors say why. */
        child_wait(&c, &err);
        drop_partial(f, r.mpath, name);
        tool_failed(env, &err, "Couldn't write %s.", name);
    } else if (child_wait(&c, &err) != 0) {
        drop_partial(f, r.mpath, name);
        tool_failed(env, &err, "Couldn't write %s.", name);
    } else {
        changed(f, size);
        card_end_write(env, f->card, "added", size);
    }
    buf_free(&err);
done:
    found_free(&r);
out:
    free(target);
    free(path);
    free(name);
    (void)modified;
}

JNIEXPORT void JNICALL Java_com_rm_frond_CardStorage_fatMakeFolder(JNIEnv *env, jclass cls, jlong h, jstring jpath, jstring jname, jlong modified) {
    fat_t *f = FAT(h);
    if (card_live(env, f->card) || name_ok(env, jname)) return;
    char *path = jstr(env, jpath), *name = jstr(env, jname);
    found_t r;
    if (need_folder(env, f, path, &r) == 0) {
        if (!clash(env, f, r.mpath, name, NULL) && !card_begin_write(env, f->card, "folder")) {
            char *target = join(r.mpath, name);
            const char *args[] = {"mmd", "-D", "s", target, NULL};
            buf_t err = {0};
            int rc = mt(f, args, NULL, &err);
            changed(f, 0);
            if (rc) tool_failed(env, &err, "Couldn't make the folder %s.", name);
            else card_end_write(env, f->card, "folder made", 0);
            buf_free(&err);
            free(target);
        }
        found_free(&r);
    }
    free(path);
    free(name);
    (void)modified;
}

JNIEXPORT void JNICALL Java_com_rm_frond_CardStorage_fatRemove(JNIEnv *env, jclass cls, jlong h, jstring jpath) {
    fat_t *f = FAT(h);
    if (card_live(env, f->card)) return;
    char *path = jstr(env, jpath);
    found_t r;
    if (need(env, f, path, &r) == 0) {
        if (r.root) throw_fat(env, "The card's top folder can't be removed.");
        else if (!card_begin_write(env, f->card, "remove")) {
            if (remove_entry(f, r.mpath, r.e.dir)) fat_error(env, "Couldn't remove %s.", r.e.name);
            else card_end_write(env, f->card, "removed", 0);
        }
        found_free(&r);
    }
    free(path);
}

static int inside(const char *outer, const char *inner) {
    size_t n = strlen(outer);
    return !strcasecmp(outer, inner) || (!strncasecmp(outer, inner, n) && inner[n] == '/');
}

/* The clusters of a folder, from mshowfat's ranges "<a-b> <c>"; 0 for a fixed root. */
static int clusters_of(fat_t *f, const char *mpath, long **out) {
    buf_t text = {0};
    const char *args[] = {"mshowfat", mpath, NULL};
    int n = 0;
    *out = NULL;
    if (mt(f, args, &text, NULL) == 0)
        for (char *p = strchr(buf_cstr(&text), '<'); p; p = strchr(p, '<')) {
            char *end;
            long a = strtol(p + 1, &end, 10), b = *end == '-' ? strtol(end + 1, &end, 10) : a;
            for (long c = a; c >= 2 && c <= b; c++) {
                *out = realloc(*out, sizeof(long) * (size_t)(n + 1));
                (*out)[n++] = c;
            }
            p = end;
        }
    buf_free(&text);
    return n;
}

/* mren keeps an entry's old case flags, so a short name whose case changes is set right here:
 * the NT flags (0x08 lower-case base, 0x10 lower-case extension) of its directory entry. */
static void fix_case(fat_t *f, const char *parent, const char *name) {
    const char *dot = strrchr(name, '.');
    size_t bl = dot ? (size_t)(dot - name) : strlen(name), el = dot ? strlen(dot + 1) : 0;
    if (bl < 1 || bl > 8 || el > 3) return;
    unsigned char want[11], flags = 0;
    memset(want, ' ', sizeof want);
    int lower[2] = {0, 0}, upper_[2] = {0, 0};
    for (size_t i = 0; i < bl + (dot ? 1 + el : 0); i++) {
        unsigned char ch = (unsigned char)name[i];
        if (dot && name + i == dot) continue;
        int part = dot && name + i > dot;
        if (ch >= 0x80) return;
        if (ch >= 'a' && ch <= 'z') { lower[part] = 1; ch -= 32; }
        else if (ch >= 'A' && ch <= 'Z') upper_[part] = 1;
        want[part ? 8 + (size_t)(name + i - dot - 1) : i] = ch;
    }
    if ((lower[0] && upper_[0]) || (lower[1] && upper_[1])) return;
    flags = (unsigned char)((lower[0] ? 0x08 : 0) | (lower[1] ? 0x10 : 0));
    geometry_t g;
    if (geometry(f, &g)) return;
    off_t fats = f->volume + (off_t)(g.reserved + g.fats * g.fatlen) * g.ssize;
    off_t data = fats + (off_t)((g.slots * 32 + g.ssize - 1) / g.ssize) * g.ssize;
    long *cl = NULL;
    int n = clusters_of(f, parent, &cl);
    int regions = n ? n : 1;
    size_t size = n ? (size_t)(g.csize * g.ssize) : (size_t)(g.slots * 32);
    unsigned char *b = malloc(size ? size : 1);
    for (int r = 0; r < regions && size; r++) {
        off_t at = n ? data + (off_t)(cl[r] - 2) * g.csize * g.ssize : fats;
        if (pread_all(card_fd(f->card), b, size, at)) break;
        for (size_t e = 0; e + 32 <= size; e += 32)
            if (b[e] != 0 && b[e] != 0xE5 && b[e + 11] != 0x0F && !memcmp(b + e, want, 11)) {
                unsigned char v = (unsigned char)((b[e + 12] & ~0x18) | flags);
                pwrite_all(card_fd(f->card), &v, 1, at + (off_t)e + 12);
                r = regions;
                break;
            }
    }
    free(b);
    free(cl);
    forget(f);
}

/* Renames within a folder; a change of case alone goes through a passing name. */
static int rename_entry(fat_t *f, found_t *r, const char *name, buf_t *err) {
    const char *pass = "frond-rename.tmp";
    int twice = !strcasecmp(r->e.name, name) || !strcasecmp(r->e.shortname, name);
    const char *a1[] = {"mren", "-D", "s", r->mpath, twice ? pass : name, NULL};
    int rc = mt(f, a1, NULL, err);
    changed(f, 0);
    if (rc || !twice) {
        if (rc == 0) fix_case(f, r->parent, name);
        return rc;
    }
    char *tmp = join(r->parent, pass);
    const char *a2[] = {"mren", "-D", "s", tmp, name, NULL};
    rc = mt(f, a2, NULL, err);
    free(tmp);
    changed(f, 0);
    if (rc == 0) fix_case(f, r->parent, name);
    return rc;
}

JNIEXPORT void JNICALL Java_com_rm_frond_CardStorage_fatMove(JNIEnv *env, jclass cls, jlong h, jstring jfrom, jstring jto, jstring jnew) {
    fat_t *f = FAT(h);
    if (card_live(env, f->card)) return;
    if (jnew && name_ok(env, jnew)) return;
    char *from = jstr(env, jfrom), *to = jstr(env, jto), *wanted = jstr(env, jnew);
    found_t src, dst;
    if (need(env, f, from, &src)) goto out;
    if (src.root) { throw_fat(env, "The card's top folder can't be moved."); goto free_src; }
    if (need_folder(env, f, to, &dst)) goto free_src;
    const char *name = wanted ? wanted : src.e.name;
    int same = !strcmp(src.parent, dst.mpath);
    if (src.e.dir && inside(src.mpath, dst.mpath)) fat_error(env, "%s can't go into itself.", src.e.name);
    else if (same && !strcmp(src.e.name, name)) {}
    else if (!clash(env, f, dst.mpath, name, same ? src.e.shortname : NULL) && !card_begin_write(env, f->card, "move")) {
        buf_t err = {0};
        int rc;
        if (same) rc = rename_entry(f, &src, name, &err);
        else {
            char *target = join(dst.mpath, name);
            const char *args[] = {"mmove", "-D", "s", src.mpath, target, NULL};
            rc = mt(f, args, NULL, &err);
            changed(f, 0);
            if (rc == 0) fix_case(f, dst.mpath, name);
            free(target);
        }
        if (rc) tool_failed(env, &err, "Couldn't move %s.", src.e.name);
        else card_end_write(env, f->card, "moved", 0);
        buf_free(&err);
    }
    found_free(&dst);
free_src:
    found_free(&src);
out:
    free(from);
    free(to);
    free(wanted);
}

typedef struct { JNIEnv *env; jobject steps; int64_t done; } copying_t;

/* 1 to stop: the steps say cancel, or they threw. */
static int copy_stop(copying_t *k) {
    JNIEnv *env = k->env;
    jclass c = (*env)->GetObjectClass(env, k->steps);
    jmethodID m = (*env)->GetMethodID(env, c, "copied", "(J)V");
    (*env)->DeleteLocalRef(env, c);
    if (m) (*env)->CallVoidMethod(env, k->steps, m, (jlong)k->done);
    if ((*env)->ExceptionCheck(env)) return 1;
    return call_bool(env, k->steps, "cancelled", "()Z") != 0;
}

/* Copies one entry into a folder under a name; a file streams from one mcopy into another. */
static int copy_entry(fat_t *f, copying_t *k, const char *src, const ent_t *e, const char *folder, const char *name) {
    JNIEnv *env = k->env;
    if (copy_stop(k)) return -1;
    if (e->dir) {
        char *target = join(folder, name);
        const char *args[] = {"mmd", "-D", "s", target, NULL};
        buf_t err = {0};
        int rc = mt(f, args, NULL, &err);
        changed(f, 0);
        free(target);
        if (rc) { tool_failed(env, &err, "Couldn't make the folder %s.", name); buf_free(&err); return -1; }
        buf_free(&err);
        ent_t *made = find_in(list_dir(f, folder), name);
        if (!made) { fat_error(env, "Couldn't make the folder %s.", name); return -1; }
        char *into = join(folder, made->shortname);
        listing_t *l = list_dir(f, src);
        int n = l ? l->n : 0;
        for (int i = 0; i < n; i++) {
            l = list_dir(f, src);
            ent_t child = l->e[i];
            child.name = strdup(child.name);
            child.shortname = strdup(child.shortname);
            char *from = join(src, child.shortname);
            int rc2 = copy_entry(f, k, from, &child, into, child.name);
            free(from);
            free(child.name);
            free(child.shortname);
            if (rc2) { free(into); return -1; }
        }
        free(into);
        return 0;
    }
    char *target = join(folder, name);
    const char *ra[] = {"mcopy", "-i", f->spec, src, "-", NULL};
    const char *wa[] = {"mcopy", "-D", "s", "-i", f->spec, "-", target, NULL};
    child_t rd, wr;
    int rc = -1;
    if (child_start(&rd, (char *const *)ra, 0, 1, -1, -1)) { fat_error(env, "Couldn't read %s.", e->name); free(target); return -1; }
    if (child_start(&wr, (char *const *)wa, 1, 0, -1, -1)) { kill_child(&rd); fat_error(env, "Couldn't write %s.", name); free(target); return -1; }
    changed(f, 0);
    char b[1 << 16];
    ssize_t n;
    int64_t moved = 0;
    int stopped = 0;
    while ((n = read(rd.out, b, sizeof b)) != 0) {
        if (n < 0) { if (errno == EINTR) continue; break; }
        if (write_all(wr.in, b, (size_t)n)) break;
        moved += n;
        k->done += n;
        if (copy_stop(k)) { stopped = 1; break; }
    }
    buf_t err = {0};
    if (stopped) {
        kill_child(&rd);
        kill_child(&wr);
    } else {
        int r1 = child_wait(&rd, NULL), r2 = child_wait(&wr, &err);
        if (r1 == 0 && r2 == 0 && moved == e->size) rc = 0;
        else tool_failed(env, &err, "Couldn't copy %s.", e->name);
    }
    buf_free(&err);
    if (rc) drop_partial(f, folder, name);
    else changed(f, moved);
    free(target);
    return rc;
}

JNIEXPORT void JNICALL Java_com_rm_frond_CardStorage_fatCopy(JNIEnv *env, jclass cls, jlong h, jstring jfrom, jstring jto, jstring jnew, jobject steps) {
    fat_t *f = FAT(h);
    if (card_live(env, f->card)) return;
    if (jnew && name_ok(env, jnew)) return;
    char *from = jstr(env, jfrom), *to = jstr(env, jto), *wanted = jstr(env, jnew);
    found_t src, dst;
    if (need(env, f, from, &src)) goto out;
    if (src.root) { throw_fat(env, "The card's top folder can't be copied."); goto free_src; }
    if (need_folder(env, f, to, &dst)) goto free_src;
    const char *name = wanted ? wanted : src.e.name;
    int64_t bytes = size_of(f, src.mpath, &src.e), room = free_bytes(f);
    if (src.e.dir && inside(src.mpath, dst.mpath)) fat_error(env, "%s can't go into itself.", src.e.name);
    else if (clash(env, f, dst.mpath, name, NULL)) {}
    else if (room >= 0 && bytes > room) fat_error(env, "There isn't enough space on the card for %s.", name);
    else if (!card_begin_write(env, f->card, "copy")) {
        copying_t k = {env, steps, 0};
        int rc = copy_entry(f, &k, src.mpath, &src.e, dst.mpath, name);
        if (rc && !(*env)->ExceptionCheck(env)) {
            /* Stopped by the steps: what was copied of this entry goes. */
            drop_partial(f, dst.mpath, name);
            throw_cancelled(env);
        } else if (rc) drop_partial(f, dst.mpath, name);
        else card_end_write(env, f->card, "copied", 0);
    }
    found_free(&dst);
free_src:
    found_free(&src);
out:
    free(from);
    free(to);
    free(wanted);
}

static int run_work(JNIEnv *env, jobject work) {
    jclass k = (*env)->GetObjectClass(env, work);
    jmethodID m = (*env)->GetMethodID(env, k, "run", "()V");
    (*env)->DeleteLocalRef(env, k);
    if (m) (*env)->CallVoidMethod(env, work, m);
    return (*env)->ExceptionCheck(env) ? -1 : 0;
}

JNIEXPORT void JNICALL Java_com_rm_frond_CardStorage_fatBatch(JNIEnv *env, jclass cls, jlong h, jobject work) {
    fat_t *f = FAT(h);
    if (card_live(env, f->card)) return;
    run_work(env, work);
}

/* The victim steps aside under a passing name while the work adds its replacement; it comes
 * back if the work fails, and goes once it succeeds. */
JNIEXPORT void JNICALL Java_com_rm_frond_CardStorage_fatReplace(JNIEnv *env, jclass cls, jlong h, jstring jvictim, jobject work) {
    fat_t *f = FAT(h);
    if (card_live(env, f->card)) return;
    char *victim = jstr(env, jvictim);
    found_t r;
    const char *pass = "frond-replace.tmp";
    if (need(env, f, victim, &r)) goto out;
    if (r.root) { throw_fat(env, "The card's top folder can't be replaced."); goto done; }
    if (card_begin_write(env, f->card, "replace")) goto done;
    buf_t err = {0};
    const char *aside[] = {"mren", "-D", "s", r.mpath, pass, NULL};
    int rc = mt(f, aside, NULL, &err);
    changed(f, 0);
    if (rc) { tool_failed(env, &err, "Couldn't replace %s.", r.e.name); buf_free(&err); goto done; }
    buf_free(&err);
    char *held = join(r.parent, pass);
    if (run_work(env, work)) {
        ent_t *now = find_in(list_dir(f, r.parent), r.e.name);
        if (now) {
            char *p = join(r.parent, now->shortname);
            remove_entry(f, p, now->dir);
            free(p);
        }
        const char *back[] = {"mren", "-D", "s", held, r.e.name, NULL};
        if (mt(f, back, NULL, NULL) == 0) fix_case(f, r.parent, r.e.name);
        changed(f, 0);
    } else {
        ent_t *old = find_in(list_dir(f, r.parent), pass);
        if (old && remove_entry(f, held, old->dir)) fat_error(env, "Couldn't remove the old %s.", r.e.name);
        else card_end_write(env, f->card, "replaced", 0);
    }
    free(held);
done:
    found_free(&r);
out:
    free(victim);
}
