/* Stand-in for the emulator core (libmain / libmain68k), written for this project from the app's
 * calls; it draws no real screen. This file: the machine's RAM as real files in the session
 * folder's core/ folder, and the commands that use them:
 *  - Palm databases (core/databases/<hex name>.pdb): install, db-list (`TTTTTTTT CCCCCCCC AAAA
 *    <hex name>` a line), launch-app, delete-db, export (a ZIP of all), export-db
 *    ("<zip>\n<name>"), export-portable (a folder with the session and its cards);
 *  - other installed packages (core/packages/), which winmo-apps reports as the program list;
 *  - the Psion's drive (core/psion/): psion-files, -mkdir, -rename, -delete, -put, -get, -backup,
 *    -restore, two-field arguments being each %XX-escaped and joined by a newline;
 *  - the Zaurus PC Link (core/zaurus/): zaurus-pc-link-open, -close, -list, -send, -receive, -result;
 *  - save and hard-reset. */
#define _GNU_SOURCE
#include "core.h"

#include <dirent.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <unistd.h>

/* ---- Palm databases ---- */

typedef struct { char name[33]; unsigned attributes; unsigned char type[4], creator[4]; char *file; } db_t;

/* A Palm database's header: a NUL-terminated name in 32 bytes, attributes, type and creator. */
static int db_header(const unsigned char *p, size_t n, db_t *d) {
    if (n < 78 || !memchr(p, 0, 32) || !p[0]) return -1;
    for (int i = 0; i < 4; i++) if (p[60 + i] < 0x20 || p[64 + i] < 0x20) return -1;
    memset(d, 0, sizeof *d);
    memcpy(d->name, p, 32);
    d->attributes = (unsigned)(p[32] << 8 | p[33]);
    memcpy(d->type, p + 60, 4);
    memcpy(d->creator, p + 64, 4);
    return 0;
}

static int db_by_name(const void *a, const void *b) { return strcasecmp(((const db_t *)a)->name, ((const db_t *)b)->name); }

static int db_all(db_t **out) {
    char *dir = core_path("databases");
    DIR *d = opendir(dir);
    int n = 0;
    *out = NULL;
    for (struct dirent *e; d && (e = readdir(d));) {
        if (e->d_name[0] == '.') continue;
        char *file = path_in(dir, e->d_name);
        buf_t b = {0};
        db_t db;
        if (!read_file(file, &b) && !db_header((unsigned char *)b.p, b.n, &db)) {
            *out = realloc(*out, sizeof **out * (size_t)(n + 1));
            db.file = file;
            (*out)[n++] = db;
            file = NULL;
        }
        buf_free(&b);
        free(file);
    }
    if (d) closedir(d);
    free(dir);
    qsort(*out, (size_t)n, sizeof **out, db_by_name);
    return n;
}

static void db_free(db_t *all, int n) {
    for (int i = 0; i < n; i++) free(all[i].file);
    free(all);
}

static db_t *db_find(db_t *all, int n, const char *name) {
    for (int i = 0; i < n; i++) if (!strcmp(all[i].name, name)) return &all[i];
    return NULL;
}

static void hex(buf_t *out, const void *p, size_t n) {
    for (size_t i = 0; i < n; i++) buf_printf(out, "%02X", ((const unsigned char *)p)[i]);
}

static const char *base_name(const char *path) { return strrchr(path, '/') ? strrchr(path, '/') + 1 : path; }

static int install(const char *command, const char *arg, reply_t *r) {
    (void)command;
    buf_t b = {0};
    db_t db;
    if (blank(arg) || read_file(arg, &b)) return refuse(r, "failed", "Couldn't read the file to install.");
    const char *name = base_name(arg), *dot = strrchr(name, '.');
    int palm = dot && (!strcasecmp(dot, ".pdb") || !strcasecmp(dot, ".prc") || !strcasecmp(dot, ".pqa"));
    char *dir, *file;
    if (!db_header((unsigned char *)b.p, b.n, &db)) {
        buf_t hexed = {0};
        hex(&hexed, db.name, strlen(db.name));
        dir = core_path("databases");
        file = strfmt("%s/%s.pdb", dir, buf_str(&hexed));
        buf_free(&hexed);
        name = db.name;
    } else if (palm) {
        buf_free(&b);
        return refuse(r, "failed", "That file isn't a Palm database.");
    } else {
        dir = core_path("packages");
        file = path_in(dir, name);
    }
    make_dirs(dir);
    int bad = write_file(file, b.p, b.n);
    char *shown = strdup(name);
    buf_free(&b);
    free(dir);
    free(file);
    if (bad) refuse(r, "failed", "Couldn't install %s.", shown);
    else done(r, "%s installed", shown);
    free(shown);
    return 0;
}

static int db_list(const char *command, const char *arg, reply_t *r) {
    (void)command; (void)arg;
    db_t *all;
    int n = db_all(&all);
    buf_t out = {0};
    for (int i = 0; i < n; i++) {
        if (i) buf_add(&out, "\n", 1);
        hex(&out, all[i].type, 4);
        buf_add(&out, " ", 1);
        hex(&out, all[i].creator, 4);
        buf_printf(&out, " %04X ", all[i].attributes);
        hex(&out, all[i].name, strlen(all[i].name));
    }
    done(r, "%s", buf_str(&out));
    buf_free(&out);
    db_free(all, n);
    return 0;
}

static int launch_app(const char *command, const char *arg, reply_t *r) {
    (void)command;
    db_t *all;
    int n = db_all(&all);
    db_t *d = blank(arg) ? NULL : db_find(all, n, arg);
    if (!d || !(d->attributes & 1) || memcmp(d->type, "appl", 4)) refuse(r, "launch", "There's no application %s.", arg ? arg : "");
    else {
        core_log("launched %s", d->name);
        done(r, "%s launched", d->name);
    }
    db_free(all, n);
    return 0;
}

static int delete_db(const char *command, const char *arg, reply_t *r) {
    (void)command;
    db_t *all;
    int n = db_all(&all);
    db_t *d = blank(arg) ? NULL : db_find(all, n, arg);
    if (!d) refuse(r, "failed", "There's no database named %s.", arg ? arg : "");
    else if (unlink(d->file)) refuse(r, "failed", "Couldn't delete %s.", d->name);
    else done(r, "%s deleted", d->name);
    db_free(all, n);
    return 0;
}

/* export <zip> writes every database, export-db "<zip>\n<name>" one. */
static int export_databases(const char *command, const char *arg, reply_t *r) {
    char *zip_path = blank(arg) ? NULL : strdup(arg), *name = NULL;
    if (zip_path && !strcmp(command, "export-db")) {
        char *nl = strchr(zip_path, '\n');
        if (nl) { *nl = 0; name = nl + 1; }
    }
    if (!zip_path || (!strcmp(command, "export-db") && blank(name))) {
        free(zip_path);
        return refuse(r, "failed", "%s needs a file%s.", command, strcmp(command, "export-db") ? "" : " and a database");
    }
    db_t *all;
    int n = db_all(&all), written = 0;
    zip_t z;
    if (name && !db_find(all, n, name)) refuse(r, "failed", "There's no database named %s.", name);
    else if (zip_open(&z, zip_path)) refuse(r, "failed", "Couldn't write %s.", zip_path);
    else {
        for (int i = 0; i < n; i++) {
            if (name && strcmp(all[i].name, name)) continue;
            buf_t b = {0};
            if (!read_file(all[i].file, &b)) {
                char *entry = strfmt("%s.%s", all[i].name, all[i].attributes & 1 ? "prc" : "pdb");
                for (char *c = entry; *c; c++) if (*c == '/') *c = '_';
                zip_add(&z, entry, b.p, b.n);
                free(entry);
                written++;
            }
            buf_free(&b);
        }
        if (zip_close(&z)) refuse(r, "failed", "Couldn't write %s.", zip_path);
        else done(r, "%d databases exported", written);
    }
    db_free(all, n);
    free(zip_path);
    return 0;
}

/* ---- save, the portable folder, a hard reset ---- */

static int save(const char *command, const char *arg, reply_t *r) {
    (void)command;
    char why[512] = "";
    if (blank(arg)) return refuse(r, "failed", "save needs a path.");
    if (session_save(arg, why, sizeof why)) return refuse(r, "failed", "%s", why);
    return done(r, "saved");
}

static int export_portable(const char *command, const char *arg, reply_t *r) {
    (void)command;
    char why[512] = "";
    if (blank(arg) || make_dirs(arg)) return refuse(r, "failed", "Couldn't make the portable folder.");
    if (session_save(arg, why, sizeof why)) return refuse(r, "failed", "%s", why);
    return done(r, "portable folder written");
}

static int hard_reset(const char *command, const char *arg, reply_t *r) {
    (void)command; (void)arg;
    static const char *ram[] = {"databases", "packages", "psion", "zaurus"};
    for (size_t i = 0; i < sizeof ram / sizeof *ram; i++) {
        char *part = core_path(ram[i]);
        remove_tree(part);
        free(part);
    }
    char *root = core_path("");
    make_dirs(root);
    free(root);
    core_log("hard reset: the RAM is empty");
    return done(r, "hard reset");
}

/* The installed programs, as Windows Mobile's provisioning XML, pushed as winmo-apps. */
static int winmo_apps(const char *command, const char *arg, reply_t *r) {
    (void)command; (void)arg;
    char *dir = core_path("packages");
    DIR *d = opendir(dir);
    buf_t xml = {0};
    buf_printf(&xml, "<wap-provisioningdoc><characteristic type=\"UnInstall\">");
    for (struct dirent *e; d && (e = readdir(d));) {
        if (e->d_name[0] == '.') continue;
        char *name = strdup(e->d_name), *dot = strrchr(name, '.');
        if (dot) *dot = 0;
        buf_add(&xml, "<characteristic type=\"", 22);
        for (char *c = name; *c; c++) {
            if (*c == '&') buf_printf(&xml, "&amp;");
            else if (*c == '<') buf_printf(&xml, "&lt;");
            else if (*c == '"') buf_printf(&xml, "&quot;");
            else buf_add(&xml, c, 1);
        }
        buf_printf(&xml, "\"/>");
        free(name);
    }
    if (d) closedir(d);
    free(dir);
    buf_printf(&xml, "</characteristic></wap-provisioningdoc>");
    push_event("winmo-apps", "%s", buf_str(&xml));
    buf_free(&xml);
    return done(r, "listed");
}

/* ---- the Psion's drive ---- */

#define PSION_DRIVE (16LL << 20)

/* The host path of a Psion path ("/Documents/a"); NULL for one that climbs out. */
static char *psion_path(const char *path) {
    if (!path || path[0] != '/' || strstr(path, "/../") || !strcmp(path + strlen(path) - (strlen(path) >= 3 ? 3 : 0), "/..")) return NULL;
    char *root = core_path("psion");
    if (!is_dir(root)) {
        char *documents = path_in(root, "Documents");
        make_dirs(documents);
        free(documents);
    }
    char *full = strfmt("%s%s", root, strcmp(path, "/") ? path : "");
    free(root);
    return full;
}

static long long tree_bytes(const char *path) {
    if (!is_dir(path)) return file_size(path) > 0 ? file_size(path) : 0;
    long long total = 0;
    DIR *d = opendir(path);
    for (struct dirent *e; d && (e = readdir(d));) {
        if (!strcmp(e->d_name, ".") || !strcmp(e->d_name, "..")) continue;
        char *child = path_in(path, e->d_name);
        total += tree_bytes(child);
        free(child);
    }
    if (d) closedir(d);
    return total;
}

/* Two escaped fields joined by a newline. */
static int two_fields(const char *arg, char **first, char **second) {
    const char *nl = arg ? strchr(arg, '\n') : NULL;
    if (!nl) return -1;
    char *a = strndup(arg, (size_t)(nl - arg));
    *first = decode_field(a);
    *second = decode_field(nl + 1);
    free(a);
    return 0;
}

static int by_text(const void *a, const void *b) { return strcmp(*(char *const *)a, *(char *const *)b); }

static int psion_files(const char *command, const char *arg, reply_t *r) {
    (void)command;
    char *dir = psion_path(arg);
    if (!dir || !is_dir(dir)) {
        free(dir);
        return refuse(r, "failed", "There's no folder %s on the Psion.", arg ? arg : "");
    }
    char *root = core_path("psion");
    buf_t out = {0};
    buf_printf(&out, "C %lld %lld", tree_bytes(root), PSION_DRIVE);
    free(root);
    char **lines = NULL;
    int n = 0;
    DIR *d = opendir(dir);
    for (struct dirent *e; d && (e = readdir(d));) {
        if (!strcmp(e->d_name, ".") || !strcmp(e->d_name, "..")) continue;
        char *child = path_in(dir, e->d_name);
        buf_t line = {0};
        if (is_dir(child)) buf_printf(&line, "d 0 ");
        else buf_printf(&line, "f %lld ", (long long)file_size(child));
        encode_field(&line, e->d_name, strlen(e->d_name));
        lines = realloc(lines, sizeof *lines * (size_t)(n + 1));
        lines[n++] = line.p;
        free(child);
    }
    if (d) closedir(d);
    qsort(lines, (size_t)n, sizeof *lines, by_text);
    for (int i = 0; i < n; i++) {
        buf_printf(&out, "\n%s", lines[i]);
        free(lines[i]);
    }
    free(lines);
    free(dir);
    done(r, "%s", buf_str(&out));
    buf_free(&out);
    return 0;
}

/* Copies a host folder's files into the drive (restore) or the drive into a host folder (backup),
 * counting them; backup.txt lists what a backup holds. */
static int pour(const char *from, const char *to, const char *rel, buf_t *list, int *count) {
    char *src = *rel ? path_in(from, rel) : strdup(from);
    DIR *d = opendir(src);
    int bad = !d;
    for (struct dirent *e; d && (e = readdir(d));) {
        if (!strcmp(e->d_name, ".") || !strcmp(e->d_name, "..")) continue;
        if (!*rel && !strcmp(e->d_name, "backup.txt")) continue;
        char *name = *rel ? strfmt("%s/%s", rel, e->d_name) : strdup(e->d_name);
        char *a = path_in(from, name), *b = path_in(to, name);
        if (is_dir(a)) {
            make_dirs(b);
            bad |= pour(from, to, name, list, count);
        } else if (copy_file(a, b)) bad = 1;
        else {
            (*count)++;
            if (list) buf_printf(list, "/%s\n", name);
        }
        free(name);
        free(a);
        free(b);
    }
    if (d) closedir(d);
    free(src);
    return bad;
}

static int psion_change(const char *command, const char *arg, reply_t *r) {
    char *first = NULL, *second = NULL, *host = NULL, *other = NULL;
    const char *op = command + 6;
    int bad = 0;
    if (!strcmp(op, "mkdir") || !strcmp(op, "delete")) {
        host = psion_path(arg);
        if (!host || !strcmp(arg, "/")) refuse(r, "failed", "That isn't a path on the Psion: %s", arg ? arg : "");
        else if (!strcmp(op, "mkdir")) {
            if (is_dir(host) || file_size(host) >= 0) refuse(r, "failed", "%s is already there.", base_name(arg));
            else if (make_dirs(host)) refuse(r, "failed", "Couldn't make %s.", arg);
            else done(r, "made");
        } else if (!is_dir(host) && file_size(host) < 0) refuse(r, "failed", "%s isn't there.", base_name(arg));
        else if (remove_tree(host)) refuse(r, "failed", "Couldn't delete %s.", base_name(arg));
        else done(r, "deleted");
    } else if (!strcmp(op, "backup") || !strcmp(op, "restore")) {
        char *root = psion_path("/");
        int count = 0;
        if (blank(arg) || !is_dir(arg)) refuse(r, "failed", "There's no folder %s.", arg ? arg : "");
        else if (!strcmp(op, "backup")) {
            buf_t list = {0};
            bad = pour(root, arg, "", &list, &count);
            char *stamp = path_in(arg, "backup.txt");
            if (!bad) bad = write_file(stamp, buf_str(&list), list.n);
            free(stamp);
            buf_free(&list);
            if (bad) refuse(r, "failed", "Couldn't back up the Psion.");
            else done(r, "%d files backed up", count);
        } else {
            char *stamp = path_in(arg, "backup.txt");
            if (file_size(stamp) < 0) refuse(r, "failed", "That folder isn't a backup.");
            else if (pour(arg, root, "", NULL, &count)) refuse(r, "failed", "Couldn't restore all the files.");
            else done(r, "Restored %d files", count);
            free(stamp);
        }
        free(root);
    } else if (two_fields(arg, &first, &second)) {
        refuse(r, "failed", "%s takes two fields.", command);
    } else if (!strcmp(op, "rename")) {
        host = psion_path(first);
        char *slash = host ? strrchr(host, '/') : NULL;
        if (!slash || !*second || strchr(second, '/')) refuse(r, "failed", "Couldn't rename %s.", first);
        else {
            other = strfmt("%.*s/%s", (int)(slash - host), host, second);
            if (is_dir(other) || file_size(other) >= 0) refuse(r, "failed", "%s is already there.", second);
            else if (rename(host, other)) refuse(r, "failed", "Couldn't rename %s.", base_name(first));
            else done(r, "renamed");
        }
    } else if (!strcmp(op, "put")) {
        host = psion_path(second);
        char *root = core_path("psion");
        long long size = file_size(first);
        if (!host || size < 0) refuse(r, "failed", "Couldn't copy %s to the Psion.", base_name(second));
        else if (tree_bytes(root) + size > PSION_DRIVE) refuse(r, "full", "The Psion's drive is full.");
        else if (copy_file(first, host)) refuse(r, "failed", "Couldn't write %s on the Psion.", second);
        else done(r, "%lld bytes", size);
        free(root);
    } else {
        host = psion_path(second);
        if (!host || file_size(host) < 0) refuse(r, "failed", "%s isn't on the Psion.", base_name(second));
        else if (copy_file(host, first)) refuse(r, "failed", "Couldn't copy %s from the Psion.", second);
        else done(r, "%lld bytes", (long long)file_size(first));
    }
    free(first);
    free(second);
    free(host);
    free(other);
    return 0;
}

/* ---- the Zaurus PC Link: a request starts, its result is asked for after ---- */

static struct { int open; int has_result; reply_t result; } pc;

void files_start(void) {
    buf_free(&pc.result.msg);
    memset(&pc, 0, sizeof pc);
}

/* A string member of a small JSON object, with its escapes undone. */
static char *json_string(const char *json, const char *key) {
    char *quoted = strfmt("\"%s\"", key);
    const char *p = json ? strstr(json, quoted) : NULL;
    free(quoted);
    if (!p) return NULL;
    p = strchr(p + strlen(key) + 2, '"');
    if (!p) return NULL;
    buf_t out = {0};
    for (p++; *p && *p != '"'; p++) {
        if (*p != '\\') { buf_add(&out, p, 1); continue; }
        char c = *++p;
        if (c == 'n') buf_add(&out, "\n", 1);
        else if (c == 't') buf_add(&out, "\t", 1);
        else if (c == 'u' && strlen(p) >= 5) {
            unsigned v;
            sscanf(p + 1, "%4x", &v);
            char u[4] = {(char)v};
            buf_add(&out, u, 1);
            p += 4;
        } else if (c) buf_add(&out, &c, 1);
    }
    buf_str(&out);
    return out.p;
}

static char *zaurus_path(const char *remote) {
    if (!remote || strstr(remote, "..")) return NULL;
    char *root = core_path("zaurus");
    make_dirs(root);
    char *full = *remote ? strfmt("%s/%s", root, remote[0] == '/' ? remote + 1 : remote) : strdup(root);
    free(root);
    return full;
}

static void json_text(buf_t *out, const char *text) {
    buf_add(out, "\"", 1);
    for (const char *c = text; *c; c++) {
        if (*c == '"' || *c == '\\') buf_printf(out, "\\%c", *c);
        else if ((unsigned char)*c < 0x20) buf_printf(out, "\\u%04x", *c);
        else buf_add(out, c, 1);
    }
    buf_add(out, "\"", 1);
}

int pc_link_command(const char *command, const char *arg, reply_t *r) {
    if (strncmp(command, "zaurus-pc-link-", 15)) return 0;
    const char *op = command + 15;
    if (!strcmp(op, "open")) {
        pc.open = 1;
        core_log("pc link: open");
        return done(r, "internal"), 1;
    }
    if (!strcmp(op, "close")) {
        pc.open = pc.has_result = 0;
        return done(r, "closed"), 1;
    }
    if (!strcmp(op, "result")) {
        if (!pc.has_result) return refuse(r, "failed", "No PC Link request is running."), 1;
        pc.has_result = 0;
        r->ok = pc.result.ok;
        snprintf(r->code, sizeof r->code, "%s", pc.result.code);
        buf_add(&r->msg, buf_str(&pc.result.msg), pc.result.msg.n);
        buf_free(&pc.result.msg);
        return 1;
    }
    if (strcmp(op, "list") && strcmp(op, "send") && strcmp(op, "receive")) return 0;
    if (!pc.open) return refuse(r, "failed", "PC Link isn't open."), 1;
    if (pc.has_result) return refuse(r, "busy", "A PC Link request is still running."), 1;
    reply_t *out = &pc.result;
    buf_free(&out->msg);
    memset(out, 0, sizeof *out);
    if (!strcmp(op, "list")) {
        char *dir = zaurus_path(arg ? arg : "");
        DIR *d = dir ? opendir(dir) : NULL;
        buf_t json = {0};
        buf_add(&json, "[", 1);
        int first = 1;
        for (struct dirent *e; d && (e = readdir(d));) {
            if (!strcmp(e->d_name, ".") || !strcmp(e->d_name, "..")) continue;
            char *child = path_in(dir, e->d_name);
            buf_printf(&json, "%s{\"name\":", first ? "" : ",");
            json_text(&json, e->d_name);
            buf_printf(&json, ",\"directory\":%s}", is_dir(child) ? "true" : "false");
            first = 0;
            free(child);
        }
        buf_add(&json, "]", 1);
        if (!d) refuse(out, "failed", "There's no folder %s on the Zaurus.", arg ? arg : "");
        else done_code(out, "done", "%s", buf_str(&json));
        if (d) closedir(d);
        buf_free(&json);
        free(dir);
    } else {
        char *remote = json_string(arg, "remote"), *local = json_string(arg, "local"), *host = zaurus_path(remote);
        int sending = !strcmp(op, "send");
        if (!host || !local) refuse(out, "failed", "The request names no file.");
        else if (sending ? copy_file(local, host) : copy_file(host, local))
            refuse(out, "failed", "Couldn't %s %s.", sending ? "send" : "receive", remote);
        else done_code(out, "done", "%s", remote);
        core_log("pc link: %s %s", op, remote ? remote : "?");
        free(remote);
        free(local);
        free(host);
    }
    pc.has_result = 1;
    return done_code(r, "started", "%s", op), 1;
}

const command_t file_commands[] = {
    {"install", install}, {"db-list", db_list}, {"launch-app", launch_app}, {"delete-db", delete_db},
    {"export", export_databases}, {"export-db", export_databases}, {"export-portable", export_portable},
    {"save", save}, {"hard-reset", hard_reset}, {"winmo-apps", winmo_apps},
    {"psion-files", psion_files}, {"psion-mkdir", psion_change}, {"psion-rename", psion_change},
    {"psion-delete", psion_change}, {"psion-put", psion_change}, {"psion-get", psion_change},
    {"psion-backup", psion_change}, {"psion-restore", psion_change},
    {NULL, NULL},
};
