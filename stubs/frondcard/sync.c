/* Stand-in for the frondcard library, written for this project from the app's calls:
 * SyncNative.query and SyncNative.deviceKey, the sync manager's store in files/sync.
 *
 * What the app asks of it (FrondActivity.startSync): the profile a machine is filed under, and the
 * connection a machine that HotSyncs over the network is to use. The Sync Manager screen that makes
 * profiles and moves machines between them isn't in the tree, so the store keeps one profile,
 * "Default", that every machine is filed under the first time it is asked about.
 *
 * The store:
 *   profiles   one line per profile: "<id>\t<name>"
 *   devices    one line per machine: "<device key>\t<profile id>"
 *   .lock      held (flock) while the store is read or changed
 * Requests and replies are JSON objects:
 *   profiles {"device"}                     -> {"profiles":[{"id","name"}…],"assigned":<id>}
 *   hotsync-transport {"profile","device"}  -> {"connection":"<host>:<port>"} while the machine is in
 *                                              that profile; the connection is this host's HotSync
 *                                              port on loopback, 14238
 * Anything else, or a request that doesn't fit, answers {}. A device key is the machine's id with
 * every byte but letters, digits, '.', '_' and '-' written %XX, so that it fits a line of the store. */
#define _GNU_SOURCE
#include "frondcard.h"

#include <fcntl.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/file.h>
#include <sys/stat.h>
#include <unistd.h>

#define DEFAULT_PROFILE "Default"
#define HOTSYNC_CONNECTION "127.0.0.1:14238"

/* A member of the request: a string (device keys need no escapes) or a number, as text; NULL when
 * it isn't there. */
static char *member(const char *json, const char *key) {
    char *quoted = strfmt("\"%s\":", key);
    const char *p = strstr(json, quoted);
    size_t skip = strlen(quoted);
    free(quoted);
    if (!p) return NULL;
    p += skip;
    while (*p == ' ') p++;
    if (*p == '"') {
        const char *end = strchr(p + 1, '"');
        return end && !memchr(p + 1, '\\', (size_t)(end - p - 1)) ? strndup(p + 1, (size_t)(end - p - 1)) : NULL;
    }
    size_t n = strspn(p, "-0123456789");
    return n ? strndup(p, n) : NULL;
}

/* The store's profiles, the default one made when there are none. */
static char *profiles(const char *root) {
    char *path = strfmt("%s/profiles", root), *b = slurp(path, NULL);
    if (!b || !*b) {
        free(b);
        b = strfmt("1\t%s\n", DEFAULT_PROFILE);
        if (spill(path, b, strlen(b))) { free(b); b = NULL; }
    }
    free(path);
    return b;
}

static int profile_exists(const char *list, long id) {
    for (const char *line = list; line && *line; line = strchr(line, '\n') ? strchr(line, '\n') + 1 : "")
        if (atol(line) == id) return 1;
    return 0;
}

/* The profile [device] is filed under; a machine not filed yet goes under the first profile. */
static long assigned(const char *root, const char *list, const char *device) {
    char *path = strfmt("%s/devices", root), *b = slurp(path, NULL);
    long id = 0;
    size_t n = strlen(device);
    for (const char *line = b; line && *line && !id; line = strchr(line, '\n') ? strchr(line, '\n') + 1 : "")
        if (!strncmp(line, device, n) && line[n] == '\t' && profile_exists(list, atol(line + n + 1))) id = atol(line + n + 1);
    if (!id) {
        id = atol(list);
        char *more = strfmt("%s%s\t%ld\n", b ? b : "", device, id);
        if (spill(path, more, strlen(more))) id = 0;
        free(more);
    }
    free(b);
    free(path);
    return id;
}

static void op_profiles(const char *root, const char *device, buf_t *j) {
    char *list = profiles(root);
    if (!list) { buf_printf(j, "{}"); return; }
    long id = device ? assigned(root, list, device) : 0;
    buf_printf(j, "{\"profiles\":[");
    int first = 1;
    for (char *line = list, *next; line && *line; line = next) {
        next = strchr(line, '\n');
        if (next) *next++ = 0;
        char *tab = strchr(line, '\t');
        if (!tab) continue;
        buf_printf(j, "%s{\"id\":%ld,\"name\":", first ? "" : ",", atol(line));
        json_str(j, tab + 1);
        buf_printf(j, "}");
        first = 0;
    }
    buf_printf(j, "],\"assigned\":%ld}", id);
    free(list);
}

static void op_transport(const char *root, const char *device, const char *profile, buf_t *j) {
    char *list = profiles(root);
    long id = list && device && profile ? assigned(root, list, device) : 0;
    if (id && id == atol(profile)) {
        buf_printf(j, "{\"connection\":");
        json_str(j, HOTSYNC_CONNECTION);
        buf_printf(j, "}");
    } else buf_printf(j, "{}");
    free(list);
}

JNIEXPORT jbyteArray JNICALL Java_com_rm_frond_SyncNative_query(JNIEnv *env, jclass cls, jstring jroot, jstring jop, jbyteArray jrequest) {
    (void)cls;
    char *root = jstr(env, jroot), *op = jstr(env, jop);
    jsize n = jrequest ? (*env)->GetArrayLength(env, jrequest) : 0;
    char *request = calloc((size_t)n + 1, 1);
    if (n) (*env)->GetByteArrayRegion(env, jrequest, 0, n, (jbyte *)request);
    char *device = member(request, "device"), *profile = member(request, "profile");
    char *lockpath = root ? strfmt("%s/.lock", root) : NULL;
    if (root) mkdir(root, 0755);
    int lock = lockpath ? open(lockpath, O_RDWR | O_CREAT | O_CLOEXEC, 0644) : -1;
    if (lock >= 0) flock(lock, LOCK_EX);
    buf_t j = {0};
    if (!root || !op || lock < 0 || (device && (!*device || strpbrk(device, "\t\n")))) buf_printf(&j, "{}");
    else if (!strcmp(op, "profiles")) op_profiles(root, device, &j);
    else if (!strcmp(op, "hotsync-transport")) op_transport(root, device, profile, &j);
    else buf_printf(&j, "{}");
    if (lock >= 0) close(lock);
    jbyteArray out = (*env)->NewByteArray(env, (jsize)j.n);
    if (out && j.n) (*env)->SetByteArrayRegion(env, out, 0, (jsize)j.n, (jbyte *)j.p);
    buf_free(&j);
    free(device);
    free(profile);
    free(lockpath);
    free(request);
    free(root);
    free(op);
    return out;
}

JNIEXPORT jstring JNICALL Java_com_rm_frond_SyncNative_deviceKey(JNIEnv *env, jclass cls, jstring jmachine) {
    (void)cls;
    char *machine = jstr(env, jmachine);
    buf_t key = {0};
    for (const unsigned char *p = (const unsigned char *)(machine ? machine : ""); *p; p++) {
        if ((*p >= 'a' && *p <= 'z') || (*p >= 'A' && *p <= 'Z') || (*p >= '0' && *p <= '9') || strchr("._-", *p))
            buf_add(&key, p, 1);
        else buf_printf(&key, "%%%02X", *p);
    }
    jstring out = newstr(env, buf_cstr(&key));
    buf_free(&key);
    free(machine);
    return out;
}
