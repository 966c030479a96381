/* Stand-in for the emulator core (libmain / libmain68k), written for this project from the app's
 * calls: a plain engine that runs no guest code and draws no real screen. This file: the JNI entry
 * FrondActivity.runCore, the launch line, the log (core.log, rolled to core.log.1), the refusals a
 * core makes when it can't run a session, the control link (`hello <token>`, then
 * `<id> <command>[ <argument>]` answered by `<id> ok|fail <code> <message>`, events pushed as
 * `* <event> <data>`, fields %XX-escaped), and the input calls the app makes into the core
 * (PalmButtons.push, ZodiacPad.pushButton / pushAxis, InputTrace, ZodiacMidiNative.setFailed),
 * which it writes to the log. */
#define _GNU_SOURCE
#include "core.h"

#include <arpa/inet.h>
#include <errno.h>
#include <fcntl.h>
#include <netinet/in.h>
#include <poll.h>
#include <pthread.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/socket.h>
#include <sys/stat.h>
#include <time.h>
#include <unistd.h>

struct machine M;

/* ---- the log ---- */

static pthread_mutex_t log_lock = PTHREAD_MUTEX_INITIALIZER;
static FILE *log_file;
static buf_t log_early;   /* lines written before the log is open (input before the core starts) */

static void log_line(const char *text) {
    pthread_mutex_lock(&log_lock);
    if (log_file) {
        fprintf(log_file, "%s\n", text);
        fflush(log_file);
    } else if (log_early.n < 65536) {
        buf_printf(&log_early, "%s\n", text);
    }
    pthread_mutex_unlock(&log_lock);
}

void core_log(const char *fmt, ...) {
    va_list ap;
    va_start(ap, fmt);
    char *s = NULL;
    if (vasprintf(&s, fmt, ap) < 0) abort();
    va_end(ap);
    log_line(s);
    free(s);
}

int log_open(const char *path) {
    char *old = strfmt("%s.1", path);
    rename(path, old);
    free(old);
    FILE *f = fopen(path, "we");
    if (!f) return -1;
    pthread_mutex_lock(&log_lock);
    log_file = f;
    if (log_early.n) fwrite(log_early.p, 1, log_early.n, f);
    buf_free(&log_early);
    fflush(f);
    pthread_mutex_unlock(&log_lock);
    return 0;
}

void log_close(void) {
    pthread_mutex_lock(&log_lock);
    if (log_file) fclose(log_file);
    log_file = NULL;
    pthread_mutex_unlock(&log_lock);
}

/* ---- timers ---- */

static struct { int64_t at; void (*fn)(void *); void *arg; } timers[16];

void timer_after(int ms, void (*fn)(void *), void *arg) {
    for (size_t i = 0; i < sizeof timers / sizeof *timers; i++) {
        if (timers[i].fn) continue;
        timers[i].at = now_ms() + ms;
        timers[i].fn = fn;
        timers[i].arg = arg;
        return;
    }
    fn(arg);
}

static int64_t timer_next(void) {
    int64_t next = 0;
    for (size_t i = 0; i < sizeof timers / sizeof *timers; i++)
        if (timers[i].fn && (!next || timers[i].at < next)) next = timers[i].at;
    return next;
}

static void timer_run(void) {
    for (size_t i = 0; i < sizeof timers / sizeof *timers; i++) {
        if (!timers[i].fn || timers[i].at > now_ms()) continue;
        void (*fn)(void *) = timers[i].fn;
        timers[i].fn = NULL;
        fn(timers[i].arg);
    }
}

/* ---- the control link ---- */

static int control = -1;
static pthread_mutex_t running = PTHREAD_MUTEX_INITIALIZER;
static volatile int superseded;   /* a new start is waiting for this one to end */

static void send_line(buf_t *line) {
    buf_add(line, "\n", 1);
    const char *p = line->p;
    size_t n = line->n;
    while (control >= 0 && n) {
        ssize_t w = send(control, p, n, MSG_NOSIGNAL);
        if (w <= 0) {
            if (w < 0 && errno == EINTR) continue;
            core_log("control: write failed: %s", strerror(errno));
            close(control);
            control = -1;
            break;
        }
        p += w;
        n -= (size_t)w;
    }
}

void push_event(const char *event, const char *fmt, ...) {
    va_list ap;
    va_start(ap, fmt);
    char *s = NULL;
    if (vasprintf(&s, fmt, ap) < 0) abort();
    va_end(ap);
    buf_t line = {0};
    buf_printf(&line, "* %s ", event);
    encode_field(&line, s, strlen(s));
    send_line(&line);
    buf_free(&line);
    core_log("event %s %s", event, s);
    free(s);
}

static int quit(const char *command, const char *arg, reply_t *r) {
    (void)command; (void)arg;
    M.quit = 1;
    return done(r, "bye");
}

static const command_t main_commands[] = {
    {"quit", quit},
    {NULL, NULL},
};

static const command_t *tables[] = {main_commands, state_commands, card_commands, file_commands, port_commands};

static void dispatch(const char *command, const char *arg, reply_t *r) {
    for (size_t t = 0; t < sizeof tables / sizeof *tables; t++)
        for (const command_t *c = tables[t]; c->name; c++)
            if (!strcmp(c->name, command)) { c->run(command, arg, r); return; }
    if (cards_prefix(command, r, arg) || pc_link_command(command, arg, r)) return;
    refuse(r, "unknown", "The emulator doesn't know the command %s.", command);
}

static struct { char id[24], command[64]; } held;   /* the request whose reply waits for reply_later */

/* Logs the reply to request [id] and sends it. */
static void answer(const char *id, const char *command, const char *decoded, reply_t *r) {
    /* The readings the app polls every second stay out of the log unless they fail. */
    int polled = (decoded && !strcmp(decoded, "status")) || !strcmp(command, "usb-port-state") ||
        !strcmp(command, "wifi-module-state") || (decoded && !strcmp(command, "bluetooth"));
    if (!polled || !r->ok)
        core_log("%s%s%.1000s -> %s %s %.1000s", command, decoded ? " " : "", decoded ? decoded : "",
            r->ok ? "ok" : "fail", r->code, buf_str(&r->msg));
    buf_t out = {0};
    buf_printf(&out, "%s %s %s ", id, r->ok ? "ok" : "fail", r->code);
    encode_field(&out, buf_str(&r->msg), r->msg.n);
    send_line(&out);
    buf_free(&out);
    buf_free(&r->msg);
}

void reply_later(reply_t *r) {
    if (held.id[0]) answer(held.id, held.command, NULL, r);
    else buf_free(&r->msg);
    held.id[0] = 0;
}

/* One request line: `<id> <command>[ <argument>]`, or `0 cancel-files`. */
static void request(char *line) {
    char *command = strchr(line, ' ');
    if (!command) return;
    *command++ = 0;
    char *arg = strchr(command, ' ');
    if (arg) *arg++ = 0;
    if (!strcmp(line, "0") && !strcmp(command, "cancel-files")) {
        M.cancel = 1;
        core_log("cancel-files");
        reply_t r = {0};
        if (held.id[0]) refuse(&r, "cancelled", "Cancelled."), reply_later(&r);
        return;
    }
    char *decoded = arg ? decode_field(arg) : NULL;
    reply_t r = {0};
    M.cancel = 0;
    dispatch(command, decoded, &r);
    if (!r.later) answer(line, command, decoded, &r);
    else snprintf(held.id, sizeof held.id, "%s", line), snprintf(held.command, sizeof held.command, "%s", command);
    free(decoded);
}

/* `127.0.0.1:<port>:<token>`: connect back and say hello. */
static int connect_control(const char *spec) {
    char host[64];
    int port = 0;
    const char *token = NULL;
    const char *colon = strchr(spec, ':');
    if (!colon || colon - spec >= (long)sizeof host) return -1;
    snprintf(host, sizeof host, "%.*s", (int)(colon - spec), spec);
    port = atoi(colon + 1);
    token = strchr(colon + 1, ':');
    if (!token || port <= 0) return -1;
    token++;
    struct sockaddr_in a = {.sin_family = AF_INET, .sin_port = htons((uint16_t)port)};
    if (inet_pton(AF_INET, host, &a.sin_addr) != 1) return -1;
    int fd = socket(AF_INET, SOCK_STREAM | SOCK_CLOEXEC, 0);
    if (fd < 0) return -1;
    if (connect(fd, (struct sockaddr *)&a, sizeof a)) { close(fd); return -1; }
    control = fd;
    buf_t hello = {0};
    buf_printf(&hello, "hello %s", token);
    send_line(&hello);
    buf_free(&hello);
    return control >= 0 ? 0 : -1;
}

/* ---- the launch line ---- */

static const char *option(int argc, char **argv, const char *name) {
    for (int i = 1; i + 1 < argc; i++) if (!strcmp(argv[i], name)) return argv[i + 1];
    return NULL;
}

static int flag(int argc, char **argv, const char *name) {
    for (int i = 1; i < argc; i++) if (!strcmp(argv[i], name)) return 1;
    return 0;
}

/* What the launch line sets beyond the paths, handed to the state as saved lines would be. */
static void launch_state(int argc, char **argv) {
    const char *v;
    state_load_line("sound", flag(argc, argv, "--no-sound") ? "muted" : "on");
    state_load_line("gamepad", option(argc, argv, "--gamepad") ? option(argc, argv, "--gamepad") : "off");
    if ((v = option(argc, argv, "--headphones"))) state_load_line("jack", !strcmp(v, "in") ? "headphones" : "none");
    if ((v = option(argc, argv, "--battery"))) state_load_line("battery", v);
    if ((v = option(argc, argv, "--display"))) state_load_line("display", v);
    if ((v = option(argc, argv, "--psion-model"))) state_load_line("psion-model", v);
    if ((v = option(argc, argv, "--speed")) || (v = option(argc, argv, "--mips"))) state_load_line("speed", v);
}

/* The firmware a fresh session boots: refused the way a core refuses a ROM it can't run. */
static int load_rom(const char *path, char *why, size_t size) {
    if (!path) { snprintf(why, size, "nor: this ROM wasn't given"); return -1; }
    buf_t b = {0};
    if (read_file(path, &b)) {
        snprintf(why, size, "nor: this ROM is missing (%s)", path);
        return -1;
    }
    if (!b.n) {
        buf_free(&b);
        snprintf(why, size, "nor: this ROM is empty (%s)", path);
        return -1;
    }
    M.rom = (unsigned char *)b.p;
    M.rom_size = b.n;
    return 0;
}

static void reset_machine(void) {
    memset(timers, 0, sizeof timers);
    memset(&held, 0, sizeof held);
    free(M.session); free(M.dir); free(M.nor); free(M.nand); free(M.camera); free(M.rom);
    memset(&M, 0, sizeof M);
}

static int run(int argc, char **argv) {
    reset_machine();
    M.m68k = argc > 0 && !strcmp(argv[0], "main68k");
    const char *log_path = option(argc, argv, "--log");
    if (log_path) log_open(log_path);
    buf_t line = {0};
    for (int i = 1; i < argc; i++) {
        const char *colon = strrchr(argv[i], ':');
        /* The link's token stays out of the log, which the user may share. */
        if (!strcmp(argv[i - 1], "--control") && colon) buf_printf(&line, " %.*s:…", (int)(colon - argv[i]), argv[i]);
        else buf_printf(&line, strchr(argv[i], ' ') ? " \"%s\"" : " %s", argv[i]);
    }
    core_log("Frond core stand-in: %s%s", argc > 0 ? argv[0] : "?", buf_str(&line));
    buf_free(&line);

    const char *device = option(argc, argv, "--device");
    const char *session = option(argc, argv, "--session");
    const char *spec = option(argc, argv, "--control");
    if (!device || !session || !spec) {
        core_log("session refused: the launch line has no %s", !device ? "device" : !session ? "session" : "control link");
        return 2;
    }
    snprintf(M.device, sizeof M.device, "%s", device);
    M.session = strdup(session);
    char *slash = strrchr(M.session, '/');
    M.dir = slash ? strndup(M.session, (size_t)(slash - M.session)) : strdup(".");
    if (option(argc, argv, "--nor")) M.nor = strdup(option(argc, argv, "--nor"));
    if (option(argc, argv, "--nand")) M.nand = strdup(option(argc, argv, "--nand"));
    if (option(argc, argv, "--camera-frames")) M.camera = strdup(option(argc, argv, "--camera-frames"));

    state_start();
    cards_start();
    files_start();
    char why[512] = "";
    if (file_size(M.session) >= 0) {
        if (session_load(M.session, why, sizeof why) || cards_remount(why, sizeof why)) {
            core_log("%s", why);
            return 3;
        }
        core_log("session %s loaded: %zu bytes of ROM", M.session, M.rom_size);
    } else {
        if (load_rom(M.nor, why, sizeof why)) {
            core_log("%s", why);
            return 3;
        }
        cards_remount(why, sizeof why);
        core_log("new session for %s: %zu bytes of ROM from %s", M.device, M.rom_size, M.nor);
    }
    if (M.nand) core_log("nand: %s (%lld bytes)", M.nand, (long long)file_size(M.nand));
    launch_state(argc, argv);

    const char *gdb = option(argc, argv, "--gdb");
    ports_start(gdb ? atoi(gdb) : 0);
    if (connect_control(spec)) {
        core_log("control: couldn't connect to %s: %s", spec, strerror(errno));
        ports_stop();
        return 4;
    }
    core_log("control: connected");
    /* The rate the MIPS readout shows: this core runs no guest code, so it measures none. */
    push_event("mips", "%d MIPS", 0);

    buf_t in = {0};
    while (!M.quit && control >= 0 && !superseded) {
        struct pollfd fds[32];
        int owners[32];
        fds[0] = (struct pollfd){.fd = control, .events = POLLIN};
        int n = 1 + ports_fds(fds + 1, 31, owners + 1);
        int64_t next = timer_next(), wait = 1000;
        if (next > 0) wait = next - now_ms() < 0 ? 0 : next - now_ms() > 1000 ? 1000 : next - now_ms();
        int ready = poll(fds, (nfds_t)n, (int)wait);
        if (ready < 0 && errno != EINTR) break;
        if (ready > 0 && fds[0].revents) {
            char chunk[65536];
            ssize_t got = recv(control, chunk, sizeof chunk, 0);
            if (got <= 0) {
                core_log("control: the app closed the link");
                break;
            }
            buf_add(&in, chunk, (size_t)got);
            char *start = in.p, *nl;
            while (!M.quit && (nl = memchr(start, '\n', in.n - (size_t)(start - in.p)))) {
                *nl = 0;
                request(start);
                start = nl + 1;
            }
            size_t left = in.n - (size_t)(start - in.p);
            memmove(in.p, start, left);
            in.n = left;
        }
        for (int i = 1; ready > 0 && i < n; i++) if (fds[i].revents) ports_ready(owners[i], fds[i].revents);
        timer_run();
    }
    buf_free(&in);
    ports_stop();
    if (control >= 0) close(control);
    control = -1;
    core_log("core stopped%s", M.quit ? "" : superseded ? ": a new start took over" : " without quit");
    return 0;
}

JNIEXPORT jint JNICALL Java_com_rm_frond_FrondActivity_runCore(JNIEnv *env, jobject self, jobjectArray args) {
    (void)self;
    int argc = args ? (*env)->GetArrayLength(env, args) : 0;
    char **argv = calloc((size_t)argc + 1, sizeof *argv);
    for (int i = 0; i < argc; i++) {
        jstring s = (*env)->GetObjectArrayElement(env, args, i);
        const char *c = s ? (*env)->GetStringUTFChars(env, s, NULL) : NULL;
        argv[i] = strdup(c ? c : "");
        if (c) (*env)->ReleaseStringUTFChars(env, s, c);
        if (s) (*env)->DeleteLocalRef(env, s);
    }
    /* One machine at a time, as one process runs one: a new start waits for the last to end, and
     * after 10 s ends it, as the app ends a stale emulator process. */
    struct timespec wait;
    clock_gettime(CLOCK_REALTIME, &wait);
    wait.tv_sec += 10;
    if (pthread_mutex_timedlock(&running, &wait)) {
        superseded = 1;
        pthread_mutex_lock(&running);
    }
    superseded = 0;
    int code = run(argc, argv);
    if (code) core_log("core ended with %d", code);
    log_close();
    pthread_mutex_unlock(&running);
    for (int i = 0; i < argc; i++) free(argv[i]);
    free(argv);
    return code;
}

/* ---- the input the app hands the core directly ---- */

JNIEXPORT void JNICALL Java_com_rm_frond_PalmButtons_push(JNIEnv *env, jclass cls, jint keycode, jboolean down) {
    (void)env; (void)cls;
    if (keycode & 0x40000000) core_log("button: scancode %d %s", keycode & 0xffff, down ? "down" : "up");
    else core_log("button: key %d %s", keycode, down ? "down" : "up");
}

JNIEXPORT void JNICALL Java_com_rm_frond_ZodiacPad_pushButton(JNIEnv *env, jclass cls, jint device, jint button, jboolean down) {
    (void)env; (void)cls;
    core_log("pad %d: button %d %s", device, button, down ? "down" : "up");
}

JNIEXPORT void JNICALL Java_com_rm_frond_ZodiacPad_pushAxis(JNIEnv *env, jclass cls, jint device, jint axis, jint value) {
    (void)env; (void)cls;
    core_log("pad %d: axis %d = %d", device, axis, value);
}

/* Tracing is on when the host asks for it with FROND_INPUT_TRACE=1. */
JNIEXPORT jboolean JNICALL Java_com_rm_frond_InputTrace_nativeOn(JNIEnv *env, jclass cls) {
    (void)env; (void)cls;
    const char *on = getenv("FROND_INPUT_TRACE");
    return on && !strcmp(on, "1");
}

JNIEXPORT void JNICALL Java_com_rm_frond_InputTrace_nativeEvent(JNIEnv *env, jclass cls, jstring kind, jlong delivery,
    jint action, jint first, jint second, jint history, jlong creation) {
    (void)cls;
    const char *k = (*env)->GetStringUTFChars(env, kind, NULL);
    core_log("trace %s: action %d (%d, %d) history %d, made %lld us, delivered %lld us", k ? k : "?", action,
        first, second, history, (long long)creation, (long long)delivery);
    if (k) (*env)->ReleaseStringUTFChars(env, kind, k);
}

/* InputTrace.nativeFrame is internal in Kotlin, so its JVM name carries the module: nativeFrame$app. */
JNIEXPORT void JNICALL Java_com_rm_frond_InputTrace_nativeFrame_00024app(JNIEnv *env, jclass cls, jlong swap) {
    (void)env; (void)cls;
    core_log("trace frame: %lld us", (long long)swap);
}

JNIEXPORT void JNICALL Java_com_rm_frond_ZodiacMidiNative_setFailed(JNIEnv *env, jclass cls, jboolean failed) {
    (void)env; (void)cls;
    core_log("midi: %s", failed ? "the MIDI output failed" : "the MIDI output works again");
}
