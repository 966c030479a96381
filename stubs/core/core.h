/* Stand-in for the emulator core (libmain and libmain68k, built from the same files), written for
 * this project from the app's calls: a plain engine that takes the launch line, serves the control
 * link and keeps the machine's state in memory and in files. It runs no guest code and draws no
 * real screen. This header holds what its C files share. */
#ifndef FROND_CORE_H
#define FROND_CORE_H

#include <jni.h>
#include <stdint.h>
#include <stddef.h>
#include <poll.h>

/* Only the JNI entry points leave the library (JNIEXPORT), so the stand-ins loaded beside it keep
 * their own helpers. */
#pragma GCC visibility push(hidden)

/* A growing byte buffer, always NUL-terminated once anything is in it. */
typedef struct { char *p; size_t n, cap; } buf_t;
void buf_add(buf_t *b, const void *data, size_t n);
void buf_printf(buf_t *b, const char *fmt, ...) __attribute__((format(printf, 2, 3)));
const char *buf_str(buf_t *b);
void buf_free(buf_t *b);

/* A reply to one request: ok or failed, a code word and a message (any bytes). A handler that
 * answers later from the core's timer sets [later] and sends it with reply_later. */
typedef struct { int ok; char code[24]; buf_t msg; int later; } reply_t;
int done(reply_t *r, const char *fmt, ...) __attribute__((format(printf, 2, 3)));
int done_code(reply_t *r, const char *code, const char *fmt, ...) __attribute__((format(printf, 3, 4)));
int refuse(reply_t *r, const char *code, const char *fmt, ...) __attribute__((format(printf, 3, 4)));

/* One command: its name, its argument (NULL when the request had none), the reply to fill. */
typedef int (*handler_t)(const char *command, const char *arg, reply_t *r);
typedef struct { const char *name; handler_t run; } command_t;

/* The machine as the launch line and the session describe it. */
struct machine {
    int m68k;                 /* library main68k: cards go in by attach, in the linked grammar */
    char device[33];          /* --device */
    char *session;            /* --session: the session file */
    char *dir;                /* the session's folder */
    char *nor, *nand;         /* --nor, --nand */
    char *camera;             /* --camera-frames */
    unsigned char *rom;       /* the NOR image the machine runs (from the session or --nor) */
    size_t rom_size;
    int quit;                 /* set by `quit`: the core ends with 0 */
    volatile int cancel;      /* `0 cancel-files` arrived */
};
extern struct machine M;

/* The log (--log): plain lines, so that the app can read a refusal from the last ones; JNI calls
 * may write it from any thread. */
void core_log(const char *fmt, ...) __attribute__((format(printf, 1, 2)));
int log_open(const char *path);
void log_close(void);

/* Runs [fn] on the core's thread after [ms] milliseconds. */
void timer_after(int ms, void (*fn)(void *), void *arg);

/* Answers the request whose reply was left for later; once a `cancel-files` has answered it as
 * cancelled, nothing is sent. */
void reply_later(reply_t *r);

/* Events pushed to the app: `* <event> <data>`. */
void push_event(const char *event, const char *fmt, ...) __attribute__((format(printf, 2, 3)));

/* Text helpers. */
char *strfmt(const char *fmt, ...) __attribute__((format(printf, 1, 2)));
char *path_in(const char *dir, const char *name);
char *core_path(const char *name);          /* <session folder>/core/<name> */
int word_is(const char *arg, const char *words); /* arg is one of the space-separated words */
const char *word_at(const char *words, int i, char *out, size_t size);
char *unquote(const char *text, const char **rest); /* a "quoted" path with \\ and \" escapes */
char *decode_field(const char *text);      /* undoes the link's %XX escaping */
void encode_field(buf_t *out, const char *text, size_t n);
int blank(const char *arg);                /* NULL or empty */
int64_t now_ms(void);

/* Files. */
int64_t file_size(const char *path);
int is_dir(const char *path);
int make_dirs(const char *path);
int copy_file(const char *from, const char *to);
int move_file(const char *from, const char *to);
int remove_tree(const char *path);
int read_file(const char *path, buf_t *out);
int write_file(const char *path, const void *p, size_t n);
uint32_t crc32_of(uint32_t crc, const void *p, size_t n);

/* A stored (uncompressed) ZIP writer for exports. */
typedef struct { int fd; buf_t central; uint32_t count; int64_t at; int bad; } zip_t;
int zip_open(zip_t *z, const char *path);
void zip_add(zip_t *z, const char *name, const void *p, size_t n);
int zip_close(zip_t *z);

/* The parts of the engine: each has its commands and its share of the saved state. */
extern const command_t state_commands[], card_commands[], file_commands[], port_commands[];
void state_start(void);
void state_save(buf_t *out);
void state_load_line(const char *key, const char *value);
const char *knob_value(const char *set);
void cards_start(void);
int cards_prefix(const char *command, reply_t *r, const char *arg);
int cards_records(unsigned char *out, int max, const char *copy_dir);
void cards_load_record(const unsigned char *rec);
int cards_remount(char *why, size_t size);
void files_start(void);
int pc_link_command(const char *command, const char *arg, reply_t *r);
void ports_start(int gdb_port);
int ports_fds(struct pollfd *fds, int max, int *owners);
void ports_ready(int owner, int revents);
void ports_typed(const char *text, size_t n);
void ports_stop(void);
const char *port_mode(const char *port);

/* The session file: load at start, save on `save`. */
int session_load(const char *path, char *why, size_t size);
int session_save(const char *path, char *why, size_t size);

#pragma GCC visibility pop

#endif
