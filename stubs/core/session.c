/* Stand-in for the emulator core (libmain / libmain68k), written for this project from the app's
 * calls; it draws no real screen. This file: the session file, in the form Sessions.kt reads.
 *
 * Little-endian: magic 0x19800819, version 9, the device id (32 bytes, NUL-padded), two words 0,
 * the raw state's size and the NOR image's size (u64 each), three u64 ranges (0 here), the number
 * of card records (u32, at most 3), the 100-byte card records, then one zlib stream holding the raw
 * state (`key=value` lines), the NOR image and the machine's RAM (the core/ folder's databases,
 * packages and file trees, "FRONDRAM" then name, size and bytes of each file). This core writes the
 * stream in stored deflate blocks and reads those back; a stream packed another way is refused. */
#define _GNU_SOURCE
#include "core.h"

#include <dirent.h>
#include <fcntl.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/stat.h>
#include <unistd.h>

#define MAGIC 0x19800819u
#define VERSION 9

static void put(buf_t *b, uint64_t v, int n) {
    unsigned char p[8];
    for (int i = 0; i < n; i++) p[i] = (unsigned char)(v >> 8 * i);
    buf_add(b, p, (size_t)n);
}

static uint64_t get(const unsigned char *p, int n) {
    uint64_t v = 0;
    for (int i = n - 1; i >= 0; i--) v = v << 8 | p[i];
    return v;
}

/* The RAM's files, relative to core/, for the stream. */
static const char *ram_parts[] = {"databases", "packages", "psion", "zaurus"};

static void ram_pack(buf_t *out, const char *root, const char *rel) {
    char *path = *rel ? path_in(root, rel) : strdup(root);
    DIR *d = opendir(path);
    for (struct dirent *e; d && (e = readdir(d));) {
        if (!strcmp(e->d_name, ".") || !strcmp(e->d_name, "..")) continue;
        char *name = *rel ? strfmt("%s/%s", rel, e->d_name) : strdup(e->d_name), *full = path_in(root, name);
        if (is_dir(full)) {
            put(out, strlen(name), 4);
            buf_add(out, name, strlen(name));
            put(out, UINT64_MAX, 8);
            ram_pack(out, root, name);
        } else {
            buf_t data = {0};
            if (!read_file(full, &data)) {
                put(out, strlen(name), 4);
                buf_add(out, name, strlen(name));
                put(out, data.n, 8);
                buf_add(out, data.p, data.n);
            }
            buf_free(&data);
        }
        free(name);
        free(full);
    }
    if (d) closedir(d);
    free(path);
}

/* Puts the RAM from a session back into core/ when the folder has none (a copy's first start). */
static int ram_unpack(const unsigned char *p, size_t n) {
    if (n < 12 || memcmp(p, "FRONDRAM", 8)) return 0;
    char *root = core_path("");
    if (is_dir(root)) { free(root); return 0; }
    size_t at = 8;
    int files = 0;
    while (at + 4 <= n) {
        uint32_t len = (uint32_t)get(p + at, 4);
        if (!len || at + 4 + len + 8 > n) break;
        char *name = strndup((const char *)p + at + 4, len);
        uint64_t size = get(p + at + 4 + len, 8);
        at += 4 + len + 8;
        char *full = path_in(root, name);
        if (strstr(name, "..")) size = 0;
        else if (size == UINT64_MAX) make_dirs(full);
        else if (size <= n - at) {
            write_file(full, p + at, (size_t)size);
            at += size;
            files++;
        } else size = 0;
        free(name);
        free(full);
        if (!size) break;
    }
    make_dirs(root);
    free(root);
    core_log("session: %d RAM files restored", files);
    return files;
}

/* zlib with stored blocks: header 78 01, blocks of at most 65535 bytes, then Adler-32. */
static void stored(buf_t *out, const void *data, size_t n, int last, uint32_t *adler) {
    const unsigned char *p = data;
    uint32_t a = *adler & 0xffff, b = *adler >> 16;
    for (size_t i = 0; i < n; i++) { a = (a + p[i]) % 65521; b = (b + a) % 65521; }
    *adler = b << 16 | a;
    do {
        size_t len = n > 65535 ? 65535 : n;
        unsigned char h[5] = {(unsigned char)(last && len == n), (unsigned char)len, (unsigned char)(len >> 8),
            (unsigned char)~len, (unsigned char)(~len >> 8)};
        buf_add(out, h, 5);
        buf_add(out, p, len);
        p += len;
        n -= len;
    } while (n);
}

int session_save(const char *path, char *why, size_t size) {
    char *file = is_dir(path) ? path_in(path, "session.frond") : strdup(path);
    const char *copy_dir = is_dir(path) ? path : NULL;
    buf_t raw = {0}, ram = {0}, out = {0};
    state_save(&raw);
    char *root = core_path("");
    buf_add(&ram, "FRONDRAM", 8);
    for (size_t i = 0; i < sizeof ram_parts / sizeof *ram_parts; i++) {
        char *part = path_in(root, ram_parts[i]);
        if (is_dir(part)) {
            put(&ram, strlen(ram_parts[i]), 4);
            buf_add(&ram, ram_parts[i], strlen(ram_parts[i]));
            put(&ram, UINT64_MAX, 8);
            ram_pack(&ram, root, ram_parts[i]);
        }
        free(part);
    }
    put(&ram, 0, 4);
    free(root);

    unsigned char records[300];
    int count = cards_records(records, 3, copy_dir);
    put(&out, MAGIC, 4);
    put(&out, VERSION, 4);
    char device[32] = {0};
    memcpy(device, M.device, strlen(M.device) < 32 ? strlen(M.device) : 32);
    buf_add(&out, device, 32);
    put(&out, 0, 4);
    put(&out, 0, 4);
    put(&out, raw.n, 8);
    put(&out, M.rom_size, 8);
    for (int i = 0; i < 3; i++) put(&out, 0, 8);
    put(&out, (uint64_t)count, 4);
    buf_add(&out, records, (size_t)count * 100);
    uint32_t adler = 1;
    unsigned char zhead[2] = {0x78, 0x01};
    buf_add(&out, zhead, 2);
    stored(&out, raw.p, raw.n, 0, &adler);
    stored(&out, M.rom, M.rom_size, 0, &adler);
    stored(&out, ram.p, ram.n, 1, &adler);
    unsigned char tail[4] = {(unsigned char)(adler >> 24), (unsigned char)(adler >> 16), (unsigned char)(adler >> 8), (unsigned char)adler};
    buf_add(&out, tail, 4);

    char *tmp = strfmt("%s.tmp-%d", file, getpid());
    int fd = open(tmp, O_WRONLY | O_CREAT | O_TRUNC | O_CLOEXEC, 0600);
    int bad = fd < 0;
    for (size_t at = 0; !bad && at < out.n;) {
        ssize_t w = write(fd, out.p + at, out.n - at);
        if (w <= 0) bad = 1;
        else at += (size_t)w;
    }
    if (fd >= 0 && (fsync(fd) || close(fd))) bad = 1;
    if (!bad && rename(tmp, file)) bad = 1;
    if (bad) {
        unlink(tmp);
        snprintf(why, size, "Couldn't write the session %s.", file);
    } else core_log("session saved to %s: %zu bytes, %d card records", file, out.n, count);
    free(tmp);
    free(file);
    buf_free(&raw);
    buf_free(&ram);
    buf_free(&out);
    return bad ? -1 : 0;
}

/* The stream's bytes, from stored blocks only: -1 for another packing, -2 when it is cut short. */
static int unstore(const unsigned char *p, size_t n, buf_t *out) {
    if (n < 2) return -2;
    if ((p[0] & 0x0f) != 8 || ((p[0] << 8) | p[1]) % 31) return -1;
    size_t at = 2;
    for (;;) {
        if (at + 5 > n) return -2;
        if (p[at] & 6) return -1;
        int last = p[at] & 1;
        size_t len = p[at + 1] | p[at + 2] << 8;
        if (((p[at + 3] | p[at + 4] << 8) ^ 0xffff) != len) return -1;
        if (at + 5 + len > n) return -2;
        buf_add(out, p + at + 5, len);
        at += 5 + len;
        if (last) return 0;
    }
}

int session_load(const char *path, char *why, size_t size) {
    buf_t file = {0}, data = {0};
    const unsigned char *p;
    int result = -1, packed = 0;
    if (read_file(path, &file)) {
        snprintf(why, size, "session refused: it can't be read");
        return -1;
    }
    p = (const unsigned char *)file.p;
    uint64_t version = file.n >= 8 ? get(p + 4, 4) : 0;
    size_t head = version >= 7 ? 92 : 72;
    char device[33] = {0};
    if (file.n < 8 || get(p, 4) != MAGIC) snprintf(why, size, "session refused: it isn't a Frond session");
    else if (version < 6 || version > VERSION) snprintf(why, size, "session refused: its version %llu isn't one this core runs", (unsigned long long)version);
    else if (file.n < head) snprintf(why, size, "session refused: it is cut short");
    else if (memcpy(device, p + 8, 32), strcmp(device, M.device)) snprintf(why, size, "session refused: it was saved for %s", device);
    else {
        uint64_t raw = version >= 7 ? get(p + 48, 8) : get(p + 48, 4), rom = version >= 7 ? get(p + 56, 8) : get(p + 52, 4);
        uint64_t count = version >= 7 ? get(p + 88, 4) : 0, record = version == 7 ? 92 : 100;
        size_t stream = head + count * record;
        if (count > 3 || stream > file.n) snprintf(why, size, "session refused: its card records are cut short");
        else if ((packed = unstore(p + stream, file.n - stream, &data)) == -1)
            snprintf(why, size, "session refused: its data is packed in a form this core can't read");
        else if (packed || data.n < raw + rom || !rom) snprintf(why, size, "session refused: its data is cut short");
        else {
            for (uint64_t i = 0; i < count && record == 100; i++) cards_load_record(p + head + i * record);
            char *text = strndup(data.p, raw), *save = NULL;
            for (char *line = strtok_r(text, "\n", &save); line; line = strtok_r(NULL, "\n", &save)) {
                char *eq = strchr(line, '=');
                if (eq) { *eq = 0; state_load_line(line, eq + 1); }
            }
            free(text);
            M.rom = malloc(rom);
            memcpy(M.rom, data.p + raw, rom);
            M.rom_size = rom;
            ram_unpack((const unsigned char *)data.p + raw + rom, data.n - raw - rom);
            result = 0;
        }
    }
    buf_free(&file);
    buf_free(&data);
    return result;
}
