/* Stand-in for the frondcard library, written for this project from the app's calls: the
 * declarations its C files share. */
#ifndef FRONDCARD_H
#define FRONDCARD_H

#include <jni.h>
#include <stdint.h>
#include <stddef.h>
#include <sys/types.h>

#define IN_USE_TEXT "The card is open somewhere else. Close it there first."
#define MISMATCH_TEXT "The card has an unfinished change that doesn't match it."
#define HEADER_BYTES 512

/* A growing byte buffer. */
typedef struct { char *p; size_t n, cap; } buf_t;
void buf_add(buf_t *b, const void *data, size_t n);
void buf_printf(buf_t *b, const char *fmt, ...);
char *buf_cstr(buf_t *b);
void buf_free(buf_t *b);

/* JNI: strings as real UTF-8 (not modified UTF-8), exceptions, callbacks. */
char *jstr(JNIEnv *env, jstring s);
jstring newstr(JNIEnv *env, const char *utf8);
void throw_class(JNIEnv *env, const char *cls, const char *msg);
void throw_io(JNIEnv *env, const char *msg);
void throw_fat(JNIEnv *env, const char *msg);
void throw_cancelled(JNIEnv *env);
int call_bool(JNIEnv *env, jobject o, const char *name, const char *sig);
int atomic_set(JNIEnv *env, jobject flag);
int report(JNIEnv *env, jobject listener, const char *name, int64_t done, int64_t total);

/* Files. */
int write_all(int fd, const void *p, size_t n);
int pread_all(int fd, void *p, size_t n, off_t at);
int pwrite_all(int fd, const void *p, size_t n, off_t at);
int64_t file_size(const char *path);
void fsync_dir(const char *path);
uint32_t crc32_of(uint32_t crc, const void *p, size_t n);
char *dir_of(const char *path);
const char *base_of(const char *path);
char *strfmt(const char *fmt, ...);
char *slurp(const char *path, size_t *n);
int spill(const char *path, const void *p, size_t n);
void json_str(buf_t *j, const char *s);
int sha256_file(const char *path, char hex[65]);

/* Child processes: the Debian tools the work is handed to. */
typedef struct { pid_t pid; int in, out, err; } child_t;
int child_start(child_t *c, char *const argv[], int pipe_in, int pipe_out, int stdin_fd, int stdout_fd);
int child_wait(child_t *c, buf_t *err);
int run_tool(char *const argv[], buf_t *out, buf_t *err);
const char *tool(const char *name);

/* The card container. */
typedef struct {
    char magic[8];
    uint32_t version, kind;
    uint64_t payload, side, generation;
    char key[32];
} card_header;
int header_read(int fd, card_header *h, int checked);
void header_encode(const card_header *h, unsigned char out[HEADER_BYTES]);
int kind_layout(const char *kind, int mb, card_header *h);
int stick_side(uint64_t payload, uint64_t *side);
int fat_volume_at(int fd, off_t start, uint64_t len, off_t *volume);
int settle_path(const char *path, int *mismatch, buf_t *why);
int format_region(const char *path, off_t at, uint64_t bytes, const char *label, buf_t *err);

typedef struct card card_t;
const char *card_path(card_t *c);
off_t card_offset(card_t *c);
uint64_t card_payload(card_t *c);
int card_fd(card_t *c);
int card_begin_write(JNIEnv *env, card_t *c, const char *step);
int card_end_write(JNIEnv *env, card_t *c, const char *step, int64_t bytes);
int card_live(JNIEnv *env, card_t *c);
void card_remember(card_t *c, int cluster, const char *path);
const char *card_recall(card_t *c, int cluster);
void card_forget(card_t *c);
void fat_card_formatted(card_t *c);

#endif
