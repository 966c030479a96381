/* Stand-in for the frondcard library, written for this project from the app's calls:
 * MessagingNative.query, the message store in files/messaging.
 *
 * The store, shared with whatever delivers the messages to the machines:
 *   numbers              one line per registered session: "<session>\t<number>\t<flags>"
 *                        (flags: 1 SMS, 2 MMS), numbers handed out from +15550100001 on
 *   messages/<id>.msg    "<sender>\t<recipient>\t<kind>\t<state>\t<unix seconds>\n" then the text;
 *                        kind 0 SMS, 1 MMS; state 0 queued, 1 delivered, 2 failed, 3 discarded,
 *                        4 expired
 *   messages/<id>.jpg    an MMS picture
 *   .lock                held (flock) while the store is read or changed
 * Replies are JSON: register {"number"}, messages {"messages":[...]}, send / discard / retry {"ok"};
 * attachment answers the picture's bytes (none: empty). */
#define _GNU_SOURCE
#include "frondcard.h"

#include <dirent.h>
#include <fcntl.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/file.h>
#include <sys/stat.h>
#include <time.h>
#include <unistd.h>

#define CENTRE "+15550100000"
#define MAX_PICTURE 306900
#define EXPIRY (7L * 24 * 3600)

typedef struct { long id; char sender[64], recipient[64]; int kind, state; long when; char *text; } msg_t;

static int load(const char *root, long id, msg_t *m) {
    char *path = strfmt("%s/messages/%ld.msg", root, id);
    char *b = slurp(path, NULL);
    free(path);
    memset(m, 0, sizeof *m);
    if (!b) return -1;
    char *nl = strchr(b, '\n');
    int ok = nl && sscanf(b, "%63[^\t]\t%63[^\t]\t%d\t%d\t%ld", m->sender, m->recipient, &m->kind, &m->state, &m->when) == 5;
    if (ok) m->text = strdup(nl + 1);
    free(b);
    m->id = id;
    return ok ? 0 : -1;
}

static int save(const char *root, const msg_t *m) {
    char *path = strfmt("%s/messages/%ld.msg", root, m->id);
    char *b = strfmt("%s\t%s\t%d\t%d\t%ld\n%s", m->sender, m->recipient, m->kind, m->state, m->when, m->text ? m->text : "");
    int rc = spill(path, b, strlen(b));
    free(path);
    free(b);
    return rc;
}

static char *picture(const char *root, long id) { return strfmt("%s/messages/%ld.jpg", root, id); }

/* Ids of the stored messages, ascending. */
static int cmp_long(const void *a, const void *b) { long x = *(const long *)a, y = *(const long *)b; return x < y ? -1 : x > y; }
static int ids(const char *root, long **out) {
    char *dir = strfmt("%s/messages", root);
    DIR *d = opendir(dir);
    int n = 0;
    *out = NULL;
    struct dirent *e;
    while (d && (e = readdir(d))) {
        char *end;
        long id = strtol(e->d_name, &end, 10);
        if (end == e->d_name || strcmp(end, ".msg")) continue;
        *out = realloc(*out, sizeof(long) * (size_t)(n + 1));
        (*out)[n++] = id;
    }
    if (d) closedir(d);
    free(dir);
    if (n) qsort(*out, (size_t)n, sizeof(long), cmp_long);
    return n;
}

/* The registered session behind a number (or the number of a session): its flags, or -1. */
static int lookup(const char *root, const char *session, const char *number, char out_number[64]) {
    char *path = strfmt("%s/numbers", root), *b = slurp(path, NULL);
    free(path);
    int flags = -1;
    for (char *line = b, *next; line && *line; line = next) {
        next = strchr(line, '\n');
        if (next) *next++ = 0;
        char s[256], num[64];
        int fl;
        if (sscanf(line, "%255[^\t]\t%63[^\t]\t%d", s, num, &fl) != 3) continue;
        if ((session && !strcmp(s, session)) || (number && !strcmp(num, number))) {
            flags = fl;
            if (out_number) strcpy(out_number, num);
            break;
        }
    }
    free(b);
    return flags;
}

static size_t chars(const char *s) {
    size_t n = 0;
    for (; *s; s++) if ((*s & 0xC0) != 0x80) n++;
    return n;
}

static void op_register(const char *root, const char *session, int flags, buf_t *j) {
    char number[64];
    char *path = strfmt("%s/numbers", root), *b = slurp(path, NULL);
    buf_t out = {0};
    int found = 0, count = 0;
    for (char *line = b, *next; line && *line; line = next) {
        next = strchr(line, '\n');
        if (next) *next++ = 0;
        char s[256], num[64];
        int fl;
        if (sscanf(line, "%255[^\t]\t%63[^\t]\t%d", s, num, &fl) != 3) continue;
        count++;
        if (!strcmp(s, session)) { found = 1; strcpy(number, num); fl = flags; }
        buf_printf(&out, "%s\t%s\t%d\n", s, num, fl);
    }
    if (!found) {
        snprintf(number, sizeof number, "+1555010%04d", count + 1);
        buf_printf(&out, "%s\t%s\t%d\n", session, number, flags);
    }
    if (*session && !strchr(session, '\t') && !strchr(session, '\n') && spill(path, out.p, out.n) == 0) {
        buf_printf(j, "{\"number\":");
        json_str(j, number);
        buf_printf(j, ",\"flags\":%d}", flags);
    } else buf_printf(j, "{}");
    buf_free(&out);
    free(b);
    free(path);
}

static void op_messages(const char *root, const char *number, buf_t *j) {
    long *id;
    int n = ids(root, &id), first = 1;
    buf_printf(j, "{\"messages\":[");
    for (int i = 0; i < n; i++) {
        msg_t m;
        if (load(root, id[i], &m)) continue;
        char *pic = picture(root, m.id);
        /* A picture nobody fetched within a week expires with its message. */
        if (m.state == 0 && time(NULL) - m.when > EXPIRY) { m.state = 4; unlink(pic); save(root, &m); }
        int has = access(pic, F_OK) == 0;
        free(pic);
        if (!strcmp(m.sender, number) || !strcmp(m.recipient, number)) {
            buf_printf(j, "%s{\"id\":%ld,\"sender\":", first ? "" : ",", m.id);
            json_str(j, m.sender);
            buf_printf(j, ",\"recipient\":");
            json_str(j, m.recipient);
            buf_printf(j, ",\"text\":");
            json_str(j, m.text);
            buf_printf(j, ",\"kind\":%d,\"state\":%d,\"attachment\":%s,\"attachmentExpired\":%s}", m.kind, m.state,
                       has ? "true" : "false", m.kind == 1 && !has && m.state == 4 ? "true" : "false");
            first = 0;
        }
        free(m.text);
    }
    buf_printf(j, "]}");
    free(id);
}

static int op_send(const char *root, const char *to, const char *text, const void *pic, size_t picn, buf_t *j) {
    int flags = lookup(root, NULL, to, NULL);
    int mms = pic && picn > 0;
    if (flags < 0) return -1;
    if (mms ? (picn > MAX_PICTURE || picn < 4 || ((const unsigned char *)pic)[0] != 0xFF ||
               ((const unsigned char *)pic)[1] != 0xD8 || chars(text) > 1000)
            : (!*text || strspn(text, " \t\r\n") == strlen(text) || chars(text) > 160)) return -1;
    long *id;
    int n = ids(root, &id);
    msg_t m = {n ? id[n - 1] + 1 : 1, CENTRE, "", mms, 0, (long)time(NULL), (char *)text};
    free(id);
    snprintf(m.recipient, sizeof m.recipient, "%s", to);
    /* A handset that doesn't take this kind gets it as failed, to retry once it does. */
    m.state = flags & (mms ? 2 : 1) ? 0 : 2;
    char *path = picture(root, m.id);
    int rc = mms ? spill(path, pic, picn) : 0;
    free(path);
    if (rc || save(root, &m)) return -1;
    buf_printf(j, "{\"ok\":true,\"id\":%ld,\"state\":%d}", m.id, m.state);
    return 0;
}

static int op_change(const char *root, const char *arg, int retry) {
    msg_t m;
    if (load(root, atol(arg), &m)) return -1;
    int rc = -1;
    if (!retry && m.state < 3) {
        m.state = 3;
        char *pic = picture(root, m.id);
        unlink(pic);
        free(pic);
        rc = save(root, &m);
    } else if (retry && m.state == 2 && (lookup(root, NULL, m.recipient, NULL) & (m.kind ? 2 : 1)) > 0) {
        m.state = 0;
        m.when = (long)time(NULL);
        rc = save(root, &m);
    }
    free(m.text);
    return rc;
}

JNIEXPORT jbyteArray JNICALL Java_com_rm_frond_MessagingNative_query(JNIEnv *env, jclass cls, jstring jroot, jstring jop, jstring jarg, jbyteArray jtext, jint flags, jbyteArray jbytes) {
    char *root = jstr(env, jroot), *op = jstr(env, jop), *arg = jstr(env, jarg);
    if (!arg) arg = strdup("");
    jsize tn = jtext ? (*env)->GetArrayLength(env, jtext) : 0, bn = jbytes ? (*env)->GetArrayLength(env, jbytes) : 0;
    char *text = calloc((size_t)tn + 1, 1);
    char *bytes = malloc((size_t)bn + 1);
    if (tn) (*env)->GetByteArrayRegion(env, jtext, 0, tn, (jbyte *)text);
    if (bn) (*env)->GetByteArrayRegion(env, jbytes, 0, bn, (jbyte *)bytes);
    buf_t j = {0};
    jbyteArray out = NULL;
    char *dir = root ? strfmt("%s/messages", root) : NULL, *lockpath = root ? strfmt("%s/.lock", root) : NULL;
    if (root) { mkdir(root, 0755); mkdir(dir, 0755); }
    int lock = lockpath ? open(lockpath, O_RDWR | O_CREAT | O_CLOEXEC, 0644) : -1;
    if (lock >= 0) flock(lock, LOCK_EX);
    if (!root || !op || lock < 0) buf_printf(&j, "{\"ok\":false}");
    else if (!strcmp(op, "register")) op_register(root, arg, flags, &j);
    else if (!strcmp(op, "messages")) op_messages(root, arg, &j);
    else if (!strcmp(op, "attachment")) {
        char *pic = picture(root, atol(arg));
        size_t n = 0;
        char *b = slurp(pic, &n);
        free(pic);
        if (b) buf_add(&j, b, n);
        else buf_add(&j, "", 0);
        free(b);
    } else if (!strcmp(op, "send")) {
        if (op_send(root, arg, text, bn ? bytes : NULL, (size_t)bn, &j)) buf_printf(&j, "{\"ok\":false}");
    } else if (!strcmp(op, "discard") || !strcmp(op, "retry"))
        buf_printf(&j, "{\"ok\":%s}", op_change(root, arg, op[0] == 'r') ? "false" : "true");
    else buf_printf(&j, "{\"ok\":false}");
    if (lock >= 0) close(lock);
    out = (*env)->NewByteArray(env, (jsize)j.n);
    if (out && j.n) (*env)->SetByteArrayRegion(env, out, 0, (jsize)j.n, (jbyte *)j.p);
    buf_free(&j);
    free(dir);
    free(lockpath);
    free(root);
    free(op);
    free(arg);
    free(text);
    free(bytes);
    return out;
}
