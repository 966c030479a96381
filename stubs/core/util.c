/* Stand-in for the emulator core (libmain / libmain68k), written for this project from the app's
 * calls; it draws no real screen. This file: buffers, text and file helpers, and the stored ZIP
 * writer the exports use. */
#define _GNU_SOURCE
#include "core.h"

#include <dirent.h>
#include <errno.h>
#include <fcntl.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/stat.h>
#include <time.h>
#include <unistd.h>

void buf_add(buf_t *b, const void *data, size_t n) {
    if (b->n + n + 1 > b->cap) {
        size_t cap = b->cap ? b->cap : 256;
        while (cap < b->n + n + 1) cap *= 2;
        char *p = realloc(b->p, cap);
        if (!p) abort();
        b->p = p;
        b->cap = cap;
    }
    if (n) memcpy(b->p + b->n, data, n);
    b->n += n;
    b->p[b->n] = 0;
}

void buf_printf(buf_t *b, const char *fmt, ...) {
    va_list ap;
    va_start(ap, fmt);
    char *s = NULL;
    int n = vasprintf(&s, fmt, ap);
    va_end(ap);
    if (n < 0) abort();
    buf_add(b, s, (size_t)n);
    free(s);
}

const char *buf_str(buf_t *b) {
    if (!b->p) buf_add(b, "", 0);
    return b->p;
}

void buf_free(buf_t *b) {
    free(b->p);
    b->p = NULL;
    b->n = b->cap = 0;
}

static void set_reply(reply_t *r, int ok, const char *code, const char *fmt, va_list ap) {
    r->ok = ok;
    snprintf(r->code, sizeof r->code, "%s", code);
    r->msg.n = 0;
    char *s = NULL;
    if (vasprintf(&s, fmt, ap) < 0) abort();
    buf_add(&r->msg, s, strlen(s));
    free(s);
}

int done(reply_t *r, const char *fmt, ...) {
    va_list ap;
    va_start(ap, fmt);
    set_reply(r, 1, "ok", fmt, ap);
    va_end(ap);
    return 0;
}

int done_code(reply_t *r, const char *code, const char *fmt, ...) {
    va_list ap;
    va_start(ap, fmt);
    set_reply(r, 1, code, fmt, ap);
    va_end(ap);
    return 0;
}

int refuse(reply_t *r, const char *code, const char *fmt, ...) {
    va_list ap;
    va_start(ap, fmt);
    set_reply(r, 0, code, fmt, ap);
    va_end(ap);
    return 0;
}

char *strfmt(const char *fmt, ...) {
    va_list ap;
    va_start(ap, fmt);
    char *s = NULL;
    if (vasprintf(&s, fmt, ap) < 0) abort();
    va_end(ap);
    return s;
}

char *path_in(const char *dir, const char *name) { return strfmt("%s/%s", dir, name); }

char *core_path(const char *name) { return strfmt("%s/core/%s", M.dir, name); }

int blank(const char *arg) { return !arg || !*arg; }

const char *word_at(const char *words, int i, char *out, size_t size) {
    const char *p = words;
    for (;;) {
        while (*p == ' ') p++;
        if (!*p) return NULL;
        const char *end = strchr(p, ' ');
        size_t n = end ? (size_t)(end - p) : strlen(p);
        if (i-- == 0) {
            snprintf(out, size, "%.*s", (int)n, p);
            return out;
        }
        p += n;
    }
}

int word_is(const char *arg, const char *words) {
    char w[64];
    if (!arg) return 0;
    for (int i = 0; word_at(words, i, w, sizeof w); i++) if (!strcmp(w, arg)) return 1;
    return 0;
}

char *unquote(const char *text, const char **rest) {
    if (*text != '"') return NULL;
    buf_t b = {0};
    const char *p = text + 1;
    for (; *p && *p != '"'; p++) {
        if (*p == '\\' && p[1]) p++;
        buf_add(&b, p, 1);
    }
    if (*p != '"') { buf_free(&b); return NULL; }
    if (rest) *rest = p + 1;
    buf_str(&b);
    return b.p;
}

static int hexval(int c) {
    if (c >= '0' && c <= '9') return c - '0';
    if (c >= 'a' && c <= 'f') return c - 'a' + 10;
    if (c >= 'A' && c <= 'F') return c - 'A' + 10;
    return -1;
}

char *decode_field(const char *text) {
    buf_t b = {0};
    for (const char *p = text; *p; p++) {
        if (*p == '%' && hexval(p[1]) >= 0 && hexval(p[2]) >= 0) {
            char c = (char)(hexval(p[1]) << 4 | hexval(p[2]));
            buf_add(&b, &c, 1);
            p += 2;
        } else buf_add(&b, p, 1);
    }
    buf_str(&b);
    return b.p;
}

void encode_field(buf_t *out, const char *text, size_t n) {
    for (size_t i = 0; i < n; i++) {
        unsigned char c = (unsigned char)text[i];
        if (c <= 0x20 || c == '%' || c == 0x7f) buf_printf(out, "%%%02X", c);
        else buf_add(out, &c, 1);
    }
}

int64_t now_ms(void) {
    struct timespec t;
    clock_gettime(CLOCK_REALTIME, &t);
    return (int64_t)t.tv_sec * 1000 + t.tv_nsec / 1000000;
}

int64_t file_size(const char *path) {
    struct stat st;
    return stat(path, &st) || !S_ISREG(st.st_mode) ? -1 : (int64_t)st.st_size;
}

int is_dir(const char *path) {
    struct stat st;
    return !stat(path, &st) && S_ISDIR(st.st_mode);
}

int make_dirs(const char *path) {
    char *p = strdup(path);
    for (char *s = p + 1; *s; s++) {
        if (*s != '/') continue;
        *s = 0;
        mkdir(p, 0700);
        *s = '/';
    }
    int r = mkdir(p, 0700) && errno != EEXIST ? -1 : 0;
    free(p);
    return r;
}

int read_file(const char *path, buf_t *out) {
    int fd = open(path, O_RDONLY | O_CLOEXEC);
    if (fd < 0) return -1;
    char chunk[65536];
    ssize_t n;
    while ((n = read(fd, chunk, sizeof chunk)) > 0) buf_add(out, chunk, (size_t)n);
    close(fd);
    buf_str(out);
    return n < 0 ? -1 : 0;
}

int write_file(const char *path, const void *p, size_t n) {
    int fd = open(path, O_WRONLY | O_CREAT | O_TRUNC | O_CLOEXEC, 0600);
    if (fd < 0) return -1;
    const char *c = p;
    while (n) {
        ssize_t w = write(fd, c, n);
        if (w <= 0) { close(fd); return -1; }
        c += w;
        n -= (size_t)w;
    }
    return close(fd);
}

int copy_file(const char *from, const char *to) {
    int in = open(from, O_RDONLY | O_CLOEXEC);
    if (in < 0) return -1;
    int out = open(to, O_WRONLY | O_CREAT | O_TRUNC | O_CLOEXEC, 0600);
    if (out < 0) { close(in); return -1; }
    char chunk[65536];
    ssize_t n;
    int bad = 0;
    while (!bad && (n = read(in, chunk, sizeof chunk)) != 0) {
        if (n < 0) { bad = 1; break; }
        for (char *c = chunk; n > 0;) {
            ssize_t w = write(out, c, (size_t)n);
            if (w <= 0) { bad = 1; break; }
            c += w;
            n -= w;
        }
    }
    close(in);
    if (close(out)) bad = 1;
    return bad ? -1 : 0;
}

int move_file(const char *from, const char *to) {
    if (!rename(from, to)) return 0;
    if (copy_file(from, to)) return -1;
    unlink(from);
    return 0;
}

int remove_tree(const char *path) {
    DIR *d = opendir(path);
    if (!d) return unlink(path) && errno != ENOENT ? -1 : 0;
    struct dirent *e;
    int bad = 0;
    while ((e = readdir(d))) {
        if (!strcmp(e->d_name, ".") || !strcmp(e->d_name, "..")) continue;
        char *child = path_in(path, e->d_name);
        if (remove_tree(child)) bad = 1;
        free(child);
    }
    closedir(d);
    return rmdir(path) || bad ? -1 : 0;
}

uint32_t crc32_of(uint32_t crc, const void *p, size_t n) {
    static uint32_t table[256];
    if (!table[1]) {
        for (uint32_t i = 0; i < 256; i++) {
            uint32_t c = i;
            for (int k = 0; k < 8; k++) c = c & 1 ? 0xedb88320u ^ (c >> 1) : c >> 1;
            table[i] = c;
        }
    }
    const unsigned char *b = p;
    crc = ~crc;
    while (n--) crc = table[(crc ^ *b++) & 0xff] ^ (crc >> 8);
    return ~crc;
}

static void le16(unsigned char *p, unsigned v) { p[0] = (unsigned char)v; p[1] = (unsigned char)(v >> 8); }
static void le32(unsigned char *p, uint32_t v) { le16(p, v & 0xffff); le16(p + 2, v >> 16); }

int zip_open(zip_t *z, const char *path) {
    memset(z, 0, sizeof *z);
    z->fd = open(path, O_WRONLY | O_CREAT | O_TRUNC | O_CLOEXEC, 0600);
    return z->fd < 0 ? -1 : 0;
}

static void zip_write(zip_t *z, const void *p, size_t n) {
    const char *c = p;
    while (!z->bad && n) {
        ssize_t w = write(z->fd, c, n);
        if (w <= 0) z->bad = 1;
        else { c += w; n -= (size_t)w; z->at += w; }
    }
}

void zip_add(zip_t *z, const char *name, const void *p, size_t n) {
    unsigned char h[30] = {0}, c[46] = {0};
    size_t len = strlen(name);
    uint32_t crc = crc32_of(0, p, n);
    le32(h, 0x04034b50); le16(h + 4, 20); le16(h + 12, 0x21); le32(h + 14, crc); le32(h + 18, (uint32_t)n);
    le32(h + 22, (uint32_t)n); le16(h + 26, (unsigned)len);
    le32(c, 0x02014b50); le16(c + 4, 20); le16(c + 6, 20); le16(c + 14, 0x21); le32(c + 16, crc); le32(c + 20, (uint32_t)n);
    le32(c + 24, (uint32_t)n); le16(c + 28, (unsigned)len); le32(c + 42, (uint32_t)z->at);
    buf_add(&z->central, c, sizeof c);
    buf_add(&z->central, name, len);
    zip_write(z, h, sizeof h);
    zip_write(z, name, len);
    zip_write(z, p, n);
    z->count++;
}

int zip_close(zip_t *z) {
    unsigned char e[22] = {0};
    int64_t start = z->at;
    zip_write(z, z->central.p, z->central.n);
    le32(e, 0x06054b50); le16(e + 8, z->count); le16(e + 10, z->count);
    le32(e + 12, (uint32_t)z->central.n); le32(e + 16, (uint32_t)start);
    zip_write(z, e, sizeof e);
    buf_free(&z->central);
    if (close(z->fd)) z->bad = 1;
    return z->bad ? -1 : 0;
}
