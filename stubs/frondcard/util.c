/* Stand-in for the frondcard library, written for this project from the app's calls: shared
 * helpers (buffers, JNI strings and exceptions, files, and the child processes that run the
 * Debian tools the work is handed to). */
#define _GNU_SOURCE
#include "frondcard.h"

#include <errno.h>
#include <fcntl.h>
#include <poll.h>
#include <pthread.h>
#include <signal.h>
#include <spawn.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/stat.h>
#include <sys/wait.h>
#include <unistd.h>

extern char **environ;

void buf_add(buf_t *b, const void *data, size_t n) {
    if (b->n + n + 1 > b->cap) {
        size_t cap = b->cap ? b->cap : 256;
        while (cap < b->n + n + 1) cap *= 2;
        b->p = realloc(b->p, cap);
        b->cap = cap;
    }
    memcpy(b->p + b->n, data, n);
    b->n += n;
    b->p[b->n] = 0;
}

void buf_printf(buf_t *b, const char *fmt, ...) {
    va_list ap;
    va_start(ap, fmt);
    char *s = NULL;
    int n = vasprintf(&s, fmt, ap);
    va_end(ap);
    if (n > 0) buf_add(b, s, (size_t)n);
    free(s);
}

char *buf_cstr(buf_t *b) {
    if (!b->p) buf_add(b, "", 0);
    return b->p;
}

void buf_free(buf_t *b) {
    free(b->p);
    b->p = NULL;
    b->n = b->cap = 0;
}

char *strfmt(const char *fmt, ...) {
    va_list ap;
    va_start(ap, fmt);
    char *s = NULL;
    if (vasprintf(&s, fmt, ap) < 0) s = NULL;
    va_end(ap);
    return s;
}

/* Java strings are UTF-16; names on cards can hold any character, so they are converted here
 * rather than through the JVM's modified UTF-8. */
char *jstr(JNIEnv *env, jstring s) {
    if (!s) return NULL;
    jsize n = (*env)->GetStringLength(env, s);
    const jchar *u = (*env)->GetStringChars(env, s, NULL);
    if (!u) return NULL;
    char *out = malloc((size_t)n * 3 + 1), *o = out;
    for (jsize i = 0; i < n; i++) {
        uint32_t c = u[i];
        if (c >= 0xD800 && c < 0xDC00 && i + 1 < n && u[i + 1] >= 0xDC00 && u[i + 1] < 0xE000)
            c = 0x10000 + ((c - 0xD800) << 10) + (u[++i] - 0xDC00);
        if (c < 0x80) *o++ = (char)c;
        else if (c < 0x800) { *o++ = (char)(0xC0 | c >> 6); *o++ = (char)(0x80 | (c & 0x3F)); }
        else if (c < 0x10000) {
            *o++ = (char)(0xE0 | c >> 12); *o++ = (char)(0x80 | ((c >> 6) & 0x3F));
            *o++ = (char)(0x80 | (c & 0x3F));
        } else {
            *o++ = (char)(0xF0 | c >> 18); *o++ = (char)(0x80 | ((c >> 12) & 0x3F));
            *o++ = (char)(0x80 | ((c >> 6) & 0x3F)); *o++ = (char)(0x80 | (c & 0x3F));
        }
    }
    *o = 0;
    (*env)->ReleaseStringChars(env, s, u);
    return out;
}

jstring newstr(JNIEnv *env, const char *s) {
    size_t n = strlen(s), k = 0;
    jchar *u = malloc((n + 1) * sizeof(jchar) * 2);
    const unsigned char *p = (const unsigned char *)s;
    while (*p) {
        uint32_t c = *p;
        int extra = c < 0x80 ? 0 : (c & 0xE0) == 0xC0 ? 1 : (c & 0xF0) == 0xE0 ? 2 : (c & 0xF8) == 0xF0 ? 3 : -1;
        if (extra < 0) { u[k++] = 0xFFFD; p++; continue; }
        c &= extra ? (0x3F >> extra) : 0x7F;
        int ok = 1;
        for (int i = 1; i <= extra; i++) {
            if ((p[i] & 0xC0) != 0x80) { ok = 0; break; }
            c = c << 6 | (p[i] & 0x3F);
        }
        if (!ok) { u[k++] = 0xFFFD; p++; continue; }
        p += extra + 1;
        if (c >= 0x10000) { c -= 0x10000; u[k++] = (jchar)(0xD800 + (c >> 10)); u[k++] = (jchar)(0xDC00 + (c & 0x3FF)); }
        else u[k++] = (jchar)c;
    }
    jstring r = (*env)->NewString(env, u, (jsize)k);
    free(u);
    return r;
}

void throw_class(JNIEnv *env, const char *cls, const char *msg) {
    if ((*env)->ExceptionCheck(env)) return;
    jclass c = (*env)->FindClass(env, cls);
    if (!c) return;
    jmethodID m = (*env)->GetMethodID(env, c, "<init>", "(Ljava/lang/String;)V");
    if (!m) return;
    jstring s = newstr(env, msg);
    jobject e = (*env)->NewObject(env, c, m, s);
    if (e) (*env)->Throw(env, (jthrowable)e);
}

void throw_io(JNIEnv *env, const char *msg) { throw_class(env, "java/io/IOException", msg); }
void throw_fat(JNIEnv *env, const char *msg) { throw_class(env, "com/rm/frond/FatImage$FatException", msg); }

void throw_cancelled(JNIEnv *env) {
    if ((*env)->ExceptionCheck(env)) return;
    jclass c = (*env)->FindClass(env, "com/rm/frond/FatImage$Cancelled");
    if (!c) return;
    jmethodID m = (*env)->GetMethodID(env, c, "<init>", "()V");
    jobject e = m ? (*env)->NewObject(env, c, m) : NULL;
    if (e) (*env)->Throw(env, (jthrowable)e);
}

/* Calls a no-argument boolean method: 1 or 0, or -1 with a Java exception pending. */
int call_bool(JNIEnv *env, jobject o, const char *name, const char *sig) {
    if (!o) return 0;
    jclass c = (*env)->GetObjectClass(env, o);
    jmethodID m = (*env)->GetMethodID(env, c, name, sig);
    (*env)->DeleteLocalRef(env, c);
    if (!m) return -1;
    jboolean r = (*env)->CallBooleanMethod(env, o, m);
    return (*env)->ExceptionCheck(env) ? -1 : r ? 1 : 0;
}

/* The caller's AtomicBoolean cancel flag; a null flag never cancels. */
int atomic_set(JNIEnv *env, jobject flag) { return call_bool(env, flag, "get", "()Z"); }

/* Calls a (long, long) progress method; -1 when it threw. */
int report(JNIEnv *env, jobject listener, const char *name, int64_t done, int64_t total) {
    if (!listener) return 0;
    jclass c = (*env)->GetObjectClass(env, listener);
    jmethodID m = (*env)->GetMethodID(env, c, name, "(JJ)V");
    (*env)->DeleteLocalRef(env, c);
    if (!m) return -1;
    (*env)->CallVoidMethod(env, listener, m, (jlong)done, (jlong)total);
    return (*env)->ExceptionCheck(env) ? -1 : 0;
}

/* Writes everything; a reader that went away gives EPIPE, not a signal. */
int write_all(int fd, const void *p, size_t n) {
    sigset_t pipe, old;
    sigemptyset(&pipe);
    sigaddset(&pipe, SIGPIPE);
    pthread_sigmask(SIG_BLOCK, &pipe, &old);
    const char *c = p;
    int rc = 0;
    while (n > 0) {
        ssize_t w = write(fd, c, n);
        if (w < 0 && errno == EINTR) continue;
        if (w <= 0) { rc = -1; break; }
        c += w;
        n -= (size_t)w;
    }
    if (rc < 0 && errno == EPIPE) {
        struct timespec zero = {0, 0};
        int err = errno;
        sigtimedwait(&pipe, NULL, &zero);
        errno = err;
    }
    pthread_sigmask(SIG_SETMASK, &old, NULL);
    return rc;
}

int pread_all(int fd, void *p, size_t n, off_t at) {
    char *c = p;
    while (n > 0) {
        ssize_t r = pread(fd, c, n, at);
        if (r < 0 && errno == EINTR) continue;
        if (r <= 0) return -1;
        c += r;
        n -= (size_t)r;
        at += r;
    }
    return 0;
}

int pwrite_all(int fd, const void *p, size_t n, off_t at) {
    const char *c = p;
    while (n > 0) {
        ssize_t w = pwrite(fd, c, n, at);
        if (w < 0 && errno == EINTR) continue;
        if (w <= 0) return -1;
        c += w;
        n -= (size_t)w;
        at += w;
    }
    return 0;
}

int64_t file_size(const char *path) {
    struct stat st;
    return stat(path, &st) == 0 ? (int64_t)st.st_size : -1;
}

char *dir_of(const char *path) {
    const char *slash = strrchr(path, '/');
    if (!slash) return strdup(".");
    if (slash == path) return strdup("/");
    return strndup(path, (size_t)(slash - path));
}

const char *base_of(const char *path) {
    const char *slash = strrchr(path, '/');
    return slash ? slash + 1 : path;
}

void fsync_dir(const char *path) {
    char *dir = dir_of(path);
    int fd = open(dir, O_RDONLY | O_DIRECTORY | O_CLOEXEC);
    if (fd >= 0) { fsync(fd); close(fd); }
    free(dir);
}

uint32_t crc32_of(uint32_t crc, const void *p, size_t n) {
    static uint32_t table[256];
    if (!table[1]) {
        for (uint32_t i = 0; i < 256; i++) {
            uint32_t c = i;
            for (int k = 0; k < 8; k++) c = c & 1 ? 0xEDB88320u ^ (c >> 1) : c >> 1;
            table[i] = c;
        }
    }
    const unsigned char *b = p;
    crc = ~crc;
    while (n--) crc = table[(crc ^ *b++) & 0xFF] ^ (crc >> 8);
    return ~crc;
}

/* The tools live in /usr/bin or /usr/sbin, which is not on every PATH. */
const char *tool(const char *name) {
    static const char *dirs[] = {"/usr/bin", "/bin", "/usr/sbin", "/sbin", "/usr/local/bin"};
    static __thread char path[256];
    for (size_t i = 0; i < sizeof dirs / sizeof *dirs; i++) {
        snprintf(path, sizeof path, "%s/%s", dirs[i], name);
        if (access(path, X_OK) == 0) return path;
    }
    return name;
}

/* The tools' environment: settings that fix mtools' output and the locale it converts names with. */
static char **child_env;
static void make_env(void) {
    static const char *fixed[] = {
        "LC_ALL=C.UTF-8", "MTOOLS_SKIP_CHECK=1", "MTOOLS_DATE_STRING=yyyy-mm-dd",
        "MTOOLS_TWENTY_FOUR_HOUR_CLOCK=1", "MTOOLS_LOWER_CASE=0", "MTOOLS_NO_VFAT=0",
        "MTOOLS_NAME_NUMERIC_TAIL=1", "MTOOLSRC=/dev/null", NULL};
    size_t n = 0;
    while (environ[n]) n++;
    child_env = calloc(n + 16, sizeof(char *));
    size_t k = 0;
    for (size_t i = 0; i < n; i++) {
        const char *e = environ[i];
        if (!strncmp(e, "LC_", 3) || !strncmp(e, "LANG", 4) || !strncmp(e, "MTOOLS", 6)) continue;
        child_env[k++] = strdup(e);
    }
    for (int i = 0; fixed[i]; i++) child_env[k++] = strdup(fixed[i]);
}

int child_start(child_t *c, char *const argv[], int pipe_in, int pipe_out, int stdin_fd, int stdout_fd) {
    static pthread_once_t once = PTHREAD_ONCE_INIT;
    pthread_once(&once, make_env);
    int in[2] = {-1, -1}, out[2] = {-1, -1}, err[2] = {-1, -1};
    c->in = c->out = c->err = -1;
    c->pid = -1;
    if ((pipe_in && pipe2(in, O_CLOEXEC)) || (pipe_out && pipe2(out, O_CLOEXEC)) || pipe2(err, O_CLOEXEC)) goto fail;
    int null = open("/dev/null", O_RDWR | O_CLOEXEC);
    posix_spawn_file_actions_t fa;
    posix_spawn_file_actions_init(&fa);
    posix_spawn_file_actions_adddup2(&fa, pipe_in ? in[0] : stdin_fd >= 0 ? stdin_fd : null, 0);
    posix_spawn_file_actions_adddup2(&fa, pipe_out ? out[1] : stdout_fd >= 0 ? stdout_fd : null, 1);
    posix_spawn_file_actions_adddup2(&fa, err[1], 2);
    posix_spawnattr_t at;
    posix_spawnattr_init(&at);
    sigset_t none, def;
    sigemptyset(&none);
    sigemptyset(&def);
    sigaddset(&def, SIGPIPE);
    posix_spawnattr_setsigmask(&at, &none);
    posix_spawnattr_setsigdefault(&at, &def);
    posix_spawnattr_setflags(&at, POSIX_SPAWN_SETSIGMASK | POSIX_SPAWN_SETSIGDEF);
    int rc = posix_spawn(&c->pid, tool(argv[0]), &fa, &at, argv, child_env);
    posix_spawn_file_actions_destroy(&fa);
    posix_spawnattr_destroy(&at);
    if (null >= 0) close(null);
    if (rc != 0) { c->pid = -1; goto fail; }
    if (pipe_in) { close(in[0]); c->in = in[1]; }
    if (pipe_out) { close(out[1]); c->out = out[0]; }
    close(err[1]);
    c->err = err[0];
    return 0;
fail:
    for (int i = 0; i < 2; i++) {
        if (in[i] >= 0) close(in[i]);
        if (out[i] >= 0) close(out[i]);
        if (err[i] >= 0) close(err[i]);
    }
    return -1;
}

/* Collects what is left of stderr and the exit status (-1 for a signal). */
int child_wait(child_t *c, buf_t *err) {
    if (c->in >= 0) { close(c->in); c->in = -1; }
    char tmp[4096];
    ssize_t r;
    if (c->err >= 0) {
        while ((r = read(c->err, tmp, sizeof tmp)) > 0 || (r < 0 && errno == EINTR))
            if (r > 0 && err) buf_add(err, tmp, (size_t)r);
        close(c->err);
        c->err = -1;
    }
    if (c->out >= 0) { close(c->out); c->out = -1; }
    int st;
    while (waitpid(c->pid, &st, 0) < 0)
        if (errno != EINTR) return -1;
    return WIFEXITED(st) ? WEXITSTATUS(st) : -1;
}

/* Runs a tool to the end, keeping its output and errors. */
int run_tool(char *const argv[], buf_t *out, buf_t *err) {
    child_t c;
    if (child_start(&c, argv, 0, 1, -1, -1)) {
        if (err) buf_printf(err, "Couldn't run %s.", argv[0]);
        return -1;
    }
    struct pollfd p[2] = {{c.out, POLLIN, 0}, {c.err, POLLIN, 0}};
    int open_fds = 2;
    char tmp[8192];
    while (open_fds > 0) {
        if (poll(p, 2, -1) < 0) { if (errno == EINTR) continue; break; }
        for (int i = 0; i < 2; i++) {
            if (p[i].fd < 0 || !p[i].revents) continue;
            ssize_t r = read(p[i].fd, tmp, sizeof tmp);
            if (r < 0 && errno == EINTR) continue;
            if (r <= 0) { p[i].fd = -1; open_fds--; continue; }
            buf_t *b = i == 0 ? out : err;
            if (b) buf_add(b, tmp, (size_t)r);
        }
    }
    return child_wait(&c, NULL);
}

int sha256_file(const char *path, char hex[65]) {
    char *argv[] = {"sha256sum", "-b", "--", (char *)path, NULL};
    buf_t out = {0};
    int rc = run_tool(argv, &out, NULL);
    int ok = rc == 0 && out.n >= 64;
    if (ok) {
        memcpy(hex, out.p, 64);
        hex[64] = 0;
    }
    buf_free(&out);
    return ok ? 0 : -1;
}

/* The whole file at [path], NUL-terminated ([n] gets its size); NULL when it can't be read. */
char *slurp(const char *path, size_t *n) {
    int fd = open(path, O_RDONLY | O_CLOEXEC);
    struct stat st;
    char *b = NULL;
    if (fd >= 0 && fstat(fd, &st) == 0) {
        b = malloc((size_t)st.st_size + 1);
        if (pread_all(fd, b, (size_t)st.st_size, 0)) { free(b); b = NULL; }
        else { b[st.st_size] = 0; if (n) *n = (size_t)st.st_size; }
    }
    if (fd >= 0) close(fd);
    return b;
}

/* Writes [path] whole through a temporary file renamed over it; 0, or -1 on failure. */
int spill(const char *path, const void *p, size_t n) {
    char *tmp = strfmt("%s.tmp", path);
    int fd = open(tmp, O_WRONLY | O_CREAT | O_TRUNC | O_CLOEXEC, 0644);
    int rc = fd < 0 || write_all(fd, p, n) || fsync(fd) ? -1 : 0;
    if (fd >= 0) close(fd);
    if (rc == 0) rc = rename(tmp, path);
    if (rc) unlink(tmp);
    free(tmp);
    return rc;
}

/* Appends [s] to [j] as a JSON string. */
void json_str(buf_t *j, const char *s) {
    buf_add(j, "\"", 1);
    for (const unsigned char *p = (const unsigned char *)s; *p; p++) {
        if (*p == '"' || *p == '\\') buf_printf(j, "\\%c", *p);
        else if (*p < 0x20) buf_printf(j, "\\u%04x", *p);
        else buf_add(j, p, 1);
    }
    buf_add(j, "\"", 1);
}
