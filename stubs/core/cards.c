/* Stand-in for the emulator core (libmain / libmain68k), written for this project from the app's
 * calls; it draws no real screen. This file: the card slots, `<slot>-<operation>` with the slot
 * prefixes sd-, ms-, sd2- and cf-, on real card files.
 *
 * The ARM core keeps each slot's card in the session folder (sd.frondsd, ms.frondms or
 * ms.frondmsp, sd2.frondsd, cf.frondcf): take-out leaves the file there for the app to open or
 * move to its card library, put-in takes whatever file is there again under the identity it is
 * given, and the session's card records (kind, name, inserted, protected, identity, sizes,
 * generation) describe the slots. The 68k core takes linked cards where they lie (`attach "<path>"
 * <id> …`) and answers in their grammar: `none` or `inserted|ejected <id> protected|writable
 * [mmc] [io-error]`. */
#define _GNU_SOURCE
#include "core.h"

#include <fcntl.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/wait.h>
#include <unistd.h>

typedef struct {
    const char *prefix;
    int kind;                 /* its session record's kind: 1 sd, 2 ms, 3 ms pro, 5 second sd; 0 none */
    char file[16];            /* ARM: the card file in the session folder */
    char *path;               /* 68k: the attached card */
    int present, inserted, protect;
    char identity[65];
    char protocol[4];
} slot_t;

static slot_t slots[] = {
    {"sd-", 1, "sd.frondsd", NULL, 0, 0, 0, "", ""},
    {"ms-", 2, "ms.frondms", NULL, 0, 0, 0, "", ""},
    {"sd2-", 5, "sd2.frondsd", NULL, 0, 0, 0, "", ""},
    {"cf-", 0, "cf.frondcf", NULL, 0, 0, 0, "", ""},
};
#define SLOTS (sizeof slots / sizeof *slots)

void cards_start(void) {
    for (size_t i = 0; i < SLOTS; i++) {
        free(slots[i].path);
        slots[i].path = NULL;
        slots[i].present = slots[i].inserted = slots[i].protect = 0;
        slots[i].identity[0] = slots[i].protocol[0] = 0;
    }
    strcpy(slots[1].file, "ms.frondms");
    slots[1].kind = 2;
}

/* Where the slot's card lies. */
static char *card_file(slot_t *s) {
    if (M.m68k) return s->path ? strdup(s->path) : NULL;
    if (s == &slots[1]) {
        char *pro = path_in(M.dir, "ms.frondmsp");
        int is_pro = file_size(pro) >= 0;
        free(pro);
        strcpy(s->file, is_pro ? "ms.frondmsp" : "ms.frondms");
        s->kind = is_pro ? 3 : 2;
    }
    return path_in(M.dir, s->file);
}

static uint64_t le(const unsigned char *p, int n) {
    uint64_t v = 0;
    for (int i = n - 1; i >= 0; i--) v = v << 8 | p[i];
    return v;
}

static void put_le(unsigned char *p, uint64_t v, int n) {
    for (int i = 0; i < n; i++) p[i] = (unsigned char)(v >> 8 * i);
}

/* A card container's header: "FRONDSD\0", "FRONDMS\0" or "FRONDMSP", version 2; 0 when it is one. */
static int card_header(const char *path, unsigned char head[512]) {
    int fd = open(path, O_RDONLY | O_CLOEXEC);
    if (fd < 0) return -1;
    ssize_t n = pread(fd, head, 512, 0);
    close(fd);
    if (n != 512 || (memcmp(head, "FRONDSD\0", 8) && memcmp(head, "FRONDMS\0", 8) && memcmp(head, "FRONDMSP", 8)))
        return -1;
    return le(head + 8, 4) == 2 ? 0 : -1;
}

static void random_hex(char *out, int bytes) {
    unsigned char r[32] = {0};
    int fd = open("/dev/urandom", O_RDONLY | O_CLOEXEC);
    if (fd < 0 || read(fd, r, (size_t)bytes) != bytes) {
        for (int i = 0; i < bytes; i++) r[i] = (unsigned char)(now_ms() >> (i % 8) ^ i * 131);
    }
    if (fd >= 0) close(fd);
    for (int i = 0; i < bytes; i++) sprintf(out + 2 * i, "%02x", r[i]);
}

static int hex_id(const char *text, size_t n) {
    if (strlen(text) != n) return 0;
    for (size_t i = 0; i < n; i++) if (!strchr("0123456789abcdef", text[i])) return 0;
    return 1;
}

static int id_reply(reply_t *r, slot_t *s) {
    return done(r, "%s %s", s->identity, s->protect ? "protected" : "writable");
}

static int state_reply(reply_t *r, slot_t *s) {
    if (!s->present) return done(r, "none");
    if (!M.m68k) return done(r, "%s", s->inserted ? "inserted" : "ejected");
    char *file = card_file(s);
    int lost = file_size(file) < 0;
    free(file);
    return done(r, "%s %s %s%s%s", s->inserted ? "inserted" : "ejected", s->identity, s->protect ? "protected" : "writable",
        strcmp(s->protocol, "mmc") ? "" : " mmc", lost ? " io-error" : "");
}

/* Where the card's FAT volume starts in its file: after the container's header, and inside the
 * first partition when the card has a partition table. */
static long long volume_offset(const char *path) {
    unsigned char head[512], b[512];
    long long start = card_header(path, head) ? 0 : 512;
    int fd = open(path, O_RDONLY | O_CLOEXEC);
    if (fd < 0) return -1;
    long long at = -1;
    if (pread(fd, b, 512, start) == 512) {
        int boot = (b[0] == 0xEB || b[0] == 0xE9) && le(b + 11, 2) == 512;
        if (boot) at = start;
        else if (b[510] == 0x55 && b[511] == 0xAA && le(b + 446 + 8, 4)) at = start + (long long)le(b + 446 + 8, 4) * 512;
    }
    close(fd);
    return at;
}

/* Copies a package onto the card's volume with mtools, as the guest's installer would find it. */
static int queue_package(slot_t *s, const char *package, reply_t *r) {
    char *file = card_file(s);
    long long at = file ? volume_offset(file) : -1;
    if (at < 0) {
        free(file);
        return refuse(r, "failed", "The card has no FAT volume to copy the package to.");
    }
    const char *name = strrchr(package, '/') ? strrchr(package, '/') + 1 : package;
    char *image = strfmt("%s@@%lld", file, at), *target = strfmt("::/%s", name);
    pid_t pid = fork();
    if (pid == 0) {
        setenv("MTOOLS_SKIP_CHECK", "1", 1);
        int null = open("/dev/null", O_WRONLY);
        if (null >= 0) { dup2(null, 1); dup2(null, 2); }
        execlp("mcopy", "mcopy", "-o", "-i", image, package, target, (char *)NULL);
        _exit(127);
    }
    int status = -1;
    if (pid > 0) waitpid(pid, &status, 0);
    free(image);
    free(target);
    free(file);
    if (pid < 0 || !WIFEXITED(status) || WEXITSTATUS(status)) return refuse(r, "failed", "Couldn't copy %s to the card.", name);
    return done(r, "%s queued", name);
}

static int export_card(slot_t *s, const char *to, reply_t *r) {
    char *file = card_file(s);
    unsigned char head[512];
    long long skip = file && !card_header(file, head) ? 512 : 0;
    long long size = file ? (skip ? (long long)le(head + 16, 8) : file_size(file)) : -1;
    int in = file ? open(file, O_RDONLY | O_CLOEXEC) : -1, out = open(to, O_WRONLY | O_CREAT | O_TRUNC | O_CLOEXEC, 0600);
    free(file);
    int bad = in < 0 || out < 0 || size < 0;
    char chunk[65536];
    for (long long at = 0; !bad && at < size;) {
        if (M.cancel) { bad = 2; break; }
        size_t want = size - at < (long long)sizeof chunk ? (size_t)(size - at) : sizeof chunk;
        ssize_t n = pread(in, chunk, want, skip + at);
        if (n <= 0 || write(out, chunk, (size_t)n) != n) bad = 1;
        at += n;
    }
    if (in >= 0) close(in);
    if (out >= 0 && close(out)) bad = 1;
    if (bad == 2) return refuse(r, "cancelled", "File transfer cancelled.");
    if (bad) return refuse(r, "failed", "Couldn't export the card.");
    return done(r, "%lld bytes", size);
}

/* Which slots and which core (0 both, 1 ARM, 2 68k) take each operation, and whether it needs a
 * card in the slot (1) or an empty slot (2). The ARM core's insert names an image, the 68k's none. */
static const struct { const char *op, *prefixes; int core, card; } ops[] = {
    {"state", "sd- ms- sd2- cf-", 0, 0}, {"eject", "sd- ms- sd2- cf-", 0, 1}, {"reinsert", "sd- ms- sd2- cf-", 0, 1},
    {"take-out", "sd- ms- sd2- cf-", 0, 1}, {"export", "sd- ms- sd2- cf-", 0, 1}, {"read-only", "ms-", 0, 1},
    {"type", "ms-", 0, 1}, {"put-in", "sd- ms- sd2- cf-", 1, 2}, {"insert", "sd- cf-", 1, 2}, {"queue-package", "sd- cf-", 1, 1},
    {"create", "cf-", 1, 2}, {"put-in", "sd- ms- sd2-", 2, 2}, {"insert", "sd- ms- sd2-", 2, 1}, {"attach", "sd- ms- sd2-", 2, 2},
    {"protect", "ms-", 2, 1},
};

/* `<slot>-<operation>`: the slot named by the prefix does the operation. */
int cards_prefix(const char *command, reply_t *r, const char *arg) {
    slot_t *s = NULL;
    for (size_t i = 0; i < SLOTS; i++)
        if (!strncmp(command, slots[i].prefix, strlen(slots[i].prefix))) s = &slots[i];
    if (!s) return 0;
    const char *op = command + strlen(s->prefix);
    int need = -1;
    for (size_t i = 0; i < sizeof ops / sizeof *ops; i++)
        if (!strcmp(ops[i].op, op) && word_is(s->prefix, ops[i].prefixes) && (!ops[i].core || ops[i].core == 1 + M.m68k))
            need = ops[i].card;
    if (need < 0 || (!strcmp(op, "insert") && blank(arg) != M.m68k)) return 0;
    if (need == 2 && s->present) return refuse(r, "failed", "The slot already holds a card. Take it out first."), 1;
    if (need == 1 && !s->present) return refuse(r, "failed", "There's no card in the slot."), 1;
    if (!strcmp(op, "state")) return state_reply(r, s), 1;

    if (!strcmp(op, "eject")) { s->inserted = 0; core_log("%scard ejected", s->prefix); return done(r, "ejected"), 1; }
    if (!strcmp(op, "reinsert") || (!strcmp(op, "insert") && blank(arg))) {
        s->inserted = 1;
        core_log("%scard inserted", s->prefix);
        return done(r, "inserted"), 1;
    }
    if (!strcmp(op, "take-out")) {
        s->present = s->inserted = 0;
        core_log("%scard taken out: %s", s->prefix, s->identity);
        return id_reply(r, s), 1;
    }
    if (!strcmp(op, "read-only") || !strcmp(op, "protect")) {
        if (!word_is(arg, "on off")) return refuse(r, "failed", "%s takes on or off.", command), 1;
        s->protect = !strcmp(arg, "on");
        return done(r, "%s", s->protect ? "protected" : "writable"), 1;
    }
    if (!strcmp(op, "type")) {
        char *file = card_file(s);
        long long size = file_size(file);
        free(file);
        return done(r, "%s %lld", s->kind == 3 ? "pro" : "classic", size), 1;
    }
    if (!strcmp(op, "export")) {
        char *path = blank(arg) ? NULL : *arg == '"' ? unquote(arg, NULL) : strdup(arg);
        if (!path) return refuse(r, "failed", "export needs a file."), 1;
        export_card(s, path, r);
        free(path);
        return 1;
    }
    if (!strcmp(op, "queue-package")) {
        if (blank(arg) || file_size(arg) < 0) return refuse(r, "failed", "Couldn't read the package."), 1;
        return queue_package(s, arg, r), 1;
    }
    if (!strcmp(op, "attach")) {
        const char *rest = NULL;
        char *path = blank(arg) ? NULL : unquote(arg, &rest);
        char id[40] = "", protect[16] = "", protocol[8] = "sd";
        int fields = path ? sscanf(rest, " %39s %15s %7s", id, protect, protocol) : 0;
        if (fields < 2 || !hex_id(id, 32) || !word_is(protect, "protected writable") || !word_is(protocol, "sd mmc")) {
            free(path);
            return refuse(r, "failed", "attach takes \"<path>\" <id> protected|writable [sd|mmc]."), 1;
        }
        if (file_size(path) <= 0) {
            refuse(r, "failed", "The card file %s isn't there.", path);
            free(path);
            return 1;
        }
        free(s->path);
        s->path = path;
        snprintf(s->identity, sizeof s->identity, "%s", id);
        snprintf(s->protocol, sizeof s->protocol, "%s", protocol);
        s->protect = !strcmp(protect, "protected");
        s->present = s->inserted = 1;
        core_log("%scard attached: %s", s->prefix, path);
        return state_reply(r, s), 1;
    }
    if (!strcmp(op, "put-in") && M.m68k) {
        /* A linked card taken out goes back in under the identity it left with. */
        char id[40] = "", protect[16] = "";
        if (blank(arg) || sscanf(arg, "%39s %15s", id, protect) != 2 || !word_is(protect, "protected writable"))
            return refuse(r, "failed", "put-in takes <id> protected|writable."), 1;
        if (!s->path || strcmp(id, s->identity) || file_size(s->path) <= 0)
            return refuse(r, "failed", "That card isn't the one taken out of the slot."), 1;
        s->protect = !strcmp(protect, "protected");
        s->present = s->inserted = 1;
        core_log("%scard put back: %s", s->prefix, s->path);
        return state_reply(r, s), 1;
    }
    char *file = card_file(s);
    if (!strcmp(op, "put-in")) {
        char id[72] = "", protect[16] = "", ejected[16] = "";
        int fields = blank(arg) ? 0 : sscanf(arg, "%71s %15s %15s", id, protect, ejected);
        unsigned char head[512];
        if (fields < 2 || !hex_id(id, 64) || !word_is(protect, "protected writable") || (fields == 3 && strcmp(ejected, "ejected")))
            refuse(r, "failed", "put-in takes <id> protected|writable [ejected].");
        else if (file_size(file) <= 0 || (s->kind && card_header(file, head)))
            refuse(r, "failed", "There's no card file %s to put in.", s->file);
        else {
            snprintf(s->identity, sizeof s->identity, "%s", id);
            s->protect = !strcmp(protect, "protected");
            s->present = 1;
            s->inserted = fields < 3;
            core_log("%scard put in: %s", s->prefix, id);
            id_reply(r, s);
        }
    } else if (!strcmp(op, "create")) {
        char *end;
        long mib = blank(arg) ? 0 : strtol(arg, &end, 10);
        int fd = mib > 0 && mib <= 65536 && !*end ? open(file, O_WRONLY | O_CREAT | O_TRUNC | O_CLOEXEC, 0600) : -1;
        if (fd < 0 || ftruncate(fd, (off_t)mib << 20)) refuse(r, "failed", "Couldn't make a %s MiB card.", arg ? arg : "");
        else {
            random_hex(s->identity, 32);
            s->protect = 0;
            s->present = s->inserted = 1;
            core_log("%scard created: %ld MiB", s->prefix, mib);
            id_reply(r, s);
        }
        if (fd >= 0) close(fd);
    } else {
        /* insert <image>: the image becomes the slot's card. */
        unsigned char head[512];
        if (move_file(arg, file) || (s->kind && card_header(file, head))) refuse(r, "failed", "Couldn't take the card %s.", arg);
        else {
            if (!s->identity[0]) random_hex(s->identity, 32);
            s->present = s->inserted = 1;
            core_log("%scard inserted from %s", s->prefix, arg);
            id_reply(r, s);
        }
    }
    free(file);
    return 1;
}

static int ms_protection(const char *command, const char *arg, reply_t *r) {
    (void)command; (void)arg;
    if (!slots[1].present) return refuse(r, "failed", "There's no Memory Stick in the slot.");
    return done(r, "%s", slots[1].protect ? "read-only" : "writable");
}

const command_t card_commands[] = {
    {"ms-protection", ms_protection},
    {NULL, NULL},
};

/* The session's card records: 100 bytes each, for the ARM slots that hold a card; the cards' files
 * go into [copy_dir] too when the session is saved as a copy. */
int cards_records(unsigned char *out, int max, const char *copy_dir) {
    int n = 0;
    for (size_t i = 0; i < SLOTS && !M.m68k && n < max; i++) {
        slot_t *s = &slots[i];
        if (!s->kind || !s->present) continue;
        char *file = card_file(s);
        unsigned char head[512];
        if (card_header(file, head)) { free(file); continue; }
        unsigned char *rec = out + 100 * n++;
        memset(rec, 0, 100);
        uint64_t payload = le(head + 16, 8), side = le(head + 24, 8), physical = payload, bound = payload;
        if (s->kind == 2) {
            /* A classic stick: its size in MB and its raw size, from the geometry its payload fits. */
            static const int sticks[][3] = {{4, 512, 16}, {8, 1024, 16}, {16, 1024, 32}, {32, 2048, 32}, {64, 4096, 32}, {128, 8192, 32}};
            for (size_t k = 0; k < sizeof sticks / sizeof *sticks; k++) {
                uint64_t sd = (uint64_t)sticks[k][1], d = (uint64_t)sticks[k][2], data = sd / 512 * 496 - 2;
                if (payload == data * d * 512 && side == 1024 * d + 9 * sd * d + 4 * sd + (sd - 2 - data) * d * 512) {
                    physical = (uint64_t)sticks[k][0] << 20;
                    bound = sd * d * 521;
                }
            }
        }
        put_le(rec, (uint64_t)s->kind, 4);
        memcpy(rec + 4, s->file, strlen(s->file));
        put_le(rec + 36, (uint64_t)s->inserted, 4);
        put_le(rec + 40, (uint64_t)s->protect, 4);
        for (int k = 0; k < 32 && s->identity[2 * k]; k++) {
            unsigned v;
            sscanf(s->identity + 2 * k, "%2x", &v);
            rec[44 + k] = (unsigned char)v;
        }
        put_le(rec + 76, physical, 8);
        put_le(rec + 84, bound, 8);
        put_le(rec + 92, le(head + 32, 8), 8);
        if (copy_dir) {
            char *copy = path_in(copy_dir, s->file);
            if (copy_file(file, copy)) core_log("save: couldn't copy %s", s->file);
            free(copy);
        }
        free(file);
    }
    return n;
}

void cards_load_record(const unsigned char *rec) {
    int kind = (int)le(rec, 4);
    slot_t *s = kind == 1 ? &slots[0] : kind == 2 || kind == 3 ? &slots[1] : kind == 5 ? &slots[2] : NULL;
    if (!s) return;
    s->present = 1;
    s->inserted = le(rec + 36, 4) != 0;
    s->protect = le(rec + 40, 4) != 0;
    for (int k = 0; k < 32; k++) sprintf(s->identity + 2 * k, "%02x", rec[44 + k]);
}

/* The cards a session was saved with must still be cards; a card the app put in the folder while
 * the machine was stopped goes in, under the key its header carries. */
int cards_remount(char *why, size_t size) {
    for (size_t i = 0; i < SLOTS && !M.m68k; i++) {
        slot_t *s = &slots[i];
        if (!s->kind) continue;
        char *file = card_file(s);
        unsigned char head[512];
        int there = file_size(file) >= 0, card = there && !card_header(file, head);
        if (s->present && !there) {
            core_log("%scard %s is gone: the slot is empty", s->prefix, s->file);
            s->present = s->inserted = 0;
        } else if (s->present && !card) {
            snprintf(why, size, "failed to remount SD card: %s isn't a card image", s->file);
            free(file);
            return -1;
        } else if (!s->present && card) {
            for (int k = 0; k < 32; k++) sprintf(s->identity + 2 * k, "%02x", head[48 + k]);
            s->present = s->inserted = 1;
            core_log("%scard %s goes in", s->prefix, s->file);
        }
        free(file);
    }
    return 0;
}
