/* Stand-in for the frondcard library, written for this project from the app's calls: the Zaurus
 * helpers. ZaurusImages.nativeNandModel names the model whose "SL-Cxxxx" tag the NAND image
 * carries most often. ZaurusCf.build lays out the CF card the way the Zaurus uses it: an MBR with
 * hdd1 (ext3, filled from the HDD1 tar archive by GNU tar and e2fsprogs' mke2fs -d), hdd2 (ext3,
 * empty) and hdd3 (FAT, the rest, by mkfs.fat). The font dump an SL-C3000 needs is checked for
 * (an 8 MiB CS0 dump) but its fonts are not extracted. */
#define _GNU_SOURCE
#include "frondcard.h"

#include <errno.h>
#include <fcntl.h>
#include <ftw.h>
#include <signal.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/mman.h>
#include <sys/stat.h>
#include <sys/wait.h>
#include <time.h>
#include <unistd.h>

JNIEXPORT jstring JNICALL Java_com_rm_frond_ZaurusImages_nativeNandModel(JNIEnv *env, jclass cls, jstring jpath) {
    static const char *models[] = {"SL-C1000", "SL-C3000", "SL-C3100", "SL-C3200"};
    char *path = jstr(env, jpath);
    int fd = path ? open(path, O_RDONLY | O_CLOEXEC) : -1;
    struct stat st;
    int counts[4] = {0}, best = -1;
    if (fd >= 0 && fstat(fd, &st) == 0 && st.st_size > 0) {
        unsigned char *p = mmap(NULL, (size_t)st.st_size, PROT_READ, MAP_PRIVATE, fd, 0);
        if (p != MAP_FAILED) {
            for (const unsigned char *q = p; (q = memmem(q, (size_t)(p + st.st_size - q), "SL-C", 4)); q += 4)
                for (int i = 0; i < 4; i++)
                    if (q + 8 <= p + st.st_size && !memcmp(q, models[i], 8)) counts[i]++;
            munmap(p, (size_t)st.st_size);
        }
    }
    if (fd >= 0) close(fd);
    free(path);
    for (int i = 0; i < 4; i++) if (counts[i] && (best < 0 || counts[i] > counts[best])) best = i;
    char id[40] = "";
    if (best >= 0) snprintf(id, sizeof id, "sharp-zaurus-sl-c%s", models[best] + 4);
    return newstr(env, id);
}

typedef struct { JNIEnv *env; jobject listener; } cf_t;

/* Waits for a tool, asking the listener every 0.1 s: 0 done, 1 cancelled, -1 failed. */
static int wait_tool(cf_t *c, char *const argv[], int stdin_fd) {
    child_t ch;
    if (child_start(&ch, argv, 0, 0, stdin_fd, -1)) return -1;
    for (;;) {
        int st;
        pid_t w = waitpid(ch.pid, &st, WNOHANG);
        if (w == ch.pid) {
            close(ch.err);
            return WIFEXITED(st) && WEXITSTATUS(st) == 0 ? 0 : -1;
        }
        int stop = call_bool(c->env, c->listener, "cancelled", "()Z");
        if (stop) {
            kill(ch.pid, SIGKILL);
            child_wait(&ch, NULL);
            return 1;
        }
        /* stderr is drained so a chatty tool never blocks on it. */
        char junk[4096];
        fcntl(ch.err, F_SETFL, O_NONBLOCK);
        while (read(ch.err, junk, sizeof junk) > 0) {}
        struct timespec t = {0, 100000000};
        nanosleep(&t, NULL);
    }
}

static int64_t tree_bytes;
static int add_size(const char *p, const struct stat *st, int type, struct FTW *f) {
    if (type == FTW_F) tree_bytes += st->st_size;
    return 0;
}

static void partition(unsigned char *mbr, int i, int type, uint64_t start, uint64_t sectors) {
    unsigned char *e = mbr + 446 + 16 * i;
    e[1] = e[2] = e[3] = e[5] = e[6] = e[7] = 0xFF;
    e[4] = (unsigned char)type;
    for (int k = 0; k < 4; k++) {
        e[8 + k] = (unsigned char)(start >> 8 * k);
        e[12 + k] = (unsigned char)(sectors >> 8 * k);
    }
}

static const char *build(cf_t *c, int hdd1, int font, int require_fonts, int gb, int out, const char *device) {
    int c3200 = !strcmp(device, "sharp-zaurus-sl-c3200"), base = c3200 ? 6 : 4;
    if (gb < base || gb > 32) return "error That card size isn't offered.";
    uint64_t bytes = gb == base ? (c3200 ? 6144122880ULL : 4095737856ULL) : (uint64_t)gb * 1000000000ULL / 512 * 512;
    struct stat st;
    if (require_fonts && font < 0) return "error Choose an 8 MiB SL-C3000 CS0 dump.";
    if (font >= 0 && (fstat(font, &st) || st.st_size != 8 << 20)) return "error Choose an 8 MiB SL-C3000 CS0 dump.";
    char link[64], target[4096];
    snprintf(link, sizeof link, "/proc/self/fd/%d", out);
    ssize_t tl = readlink(link, target, sizeof target - 1);
    if (tl <= 0) return "error Couldn't create the CF image.";
    target[tl] = 0;
    char *dir = dir_of(target), *stage = strfmt("%s/.cf-build-%d", dir, (int)getpid()), *tree = strfmt("%s/hdd1", stage);
    char *archive = strfmt("%s/hdd1.archive", stage);
    const char *reply = NULL;
    mkdir(stage, 0700);
    mkdir(tree, 0755);
    if (report(c->env, c->listener, "progress", 0, (int64_t)bytes)) goto done;
    /* The archive is read from a file, so tar can tell its compression. */
    int src = hdd1;
    if (fstat(hdd1, &st) || !S_ISREG(st.st_mode)) {
        int tmp = open(archive, O_RDWR | O_CREAT | O_TRUNC | O_CLOEXEC, 0600);
        char b[1 << 16];
        ssize_t k;
        while (tmp >= 0 && (k = read(hdd1, b, sizeof b)) != 0) {
            if (k < 0) { if (errno == EINTR) continue; break; }
            if (write_all(tmp, b, (size_t)k)) break;
        }
        src = tmp;
    }
    unsigned char magic[6] = {0};
    if (src < 0 || pread(src, magic, sizeof magic, 0) < 2) { reply = "error Couldn't read the selected CF archive."; goto closing; }
    lseek(src, 0, SEEK_SET);
    char *z = magic[0] == 0x1F && magic[1] == 0x8B ? "-z" : !memcmp(magic, "BZh", 3) ? "-j" :
        !memcmp(magic, "\xFD" "7zXZ", 5) ? "-J" : NULL;
    char *tar[10];
    int k = 0;
    tar[k++] = "tar";
    tar[k++] = "-x";
    if (z) tar[k++] = z;
    tar[k++] = "-f";
    tar[k++] = "-";
    tar[k++] = "-C";
    tar[k++] = tree;
    tar[k++] = "--no-same-owner";
    tar[k] = NULL;
    int rc = wait_tool(c, tar, src);
    if (rc) { reply = rc > 0 ? "cancelled" : "error The CF archive couldn't be unpacked."; goto closing; }
    if (report(c->env, c->listener, "progress", (int64_t)(bytes / 4), (int64_t)bytes)) goto closing;
    tree_bytes = 0;
    nftw(tree, add_size, 32, FTW_PHYS);
    uint64_t mib = 1 << 20, start1 = mib, size1 = ((uint64_t)tree_bytes * 3 / 2 + 64 * mib + mib - 1) / mib * mib;
    uint64_t start2 = start1 + size1, size2 = 64 * mib, start3 = start2 + size2;
    if (start3 + 64 * mib > bytes) { reply = "error The CF archive doesn't fit on a card this size."; goto closing; }
    uint64_t size3 = (bytes - start3) / mib * mib;
    if (ftruncate(out, 0) || ftruncate(out, (off_t)bytes)) { reply = "error Couldn't create the CF image."; goto closing; }
    char off1[48], off2[48], n1[24], n2[24];
    snprintf(off1, sizeof off1, "offset=%llu", (unsigned long long)start1);
    snprintf(off2, sizeof off2, "offset=%llu", (unsigned long long)start2);
    snprintf(n1, sizeof n1, "%llu", (unsigned long long)(size1 / 4096));
    snprintf(n2, sizeof n2, "%llu", (unsigned long long)(size2 / 4096));
    char *ext1[] = {"mke2fs", "-t", "ext3", "-F", "-q", "-b", "4096", "-L", "hdd1", "-d", tree, "-E", off1, target, n1, NULL};
    char *ext2[] = {"mke2fs", "-t", "ext3", "-F", "-q", "-b", "4096", "-L", "hdd2", "-E", off2, target, n2, NULL};
    if ((rc = wait_tool(c, ext1, -1)) || (rc = wait_tool(c, ext2, -1))) {
        reply = rc > 0 ? "cancelled" : "error Couldn't write the CF image's Linux partitions.";
        goto closing;
    }
    if (report(c->env, c->listener, "progress", (int64_t)(bytes / 4 * 3), (int64_t)bytes)) goto closing;
    buf_t err = {0};
    if (format_region(target, (off_t)start3, size3, "hdd3", &err)) reply = "error Couldn't write the CF image's FAT partition.";
    buf_free(&err);
    if (!reply) {
        unsigned char mbr[512];
        if (pread_all(out, mbr, 512, 0)) memset(mbr, 0, sizeof mbr);
        memset(mbr + 446, 0, 64);
        partition(mbr, 0, 0x83, start1 / 512, size1 / 512);
        partition(mbr, 1, 0x83, start2 / 512, size2 / 512);
        partition(mbr, 2, 0x0C, start3 / 512, size3 / 512);
        mbr[510] = 0x55;
        mbr[511] = 0xAA;
        if (pwrite_all(out, mbr, 512, 0) || fsync(out)) reply = "error Couldn't write the CF image.";
        else if (report(c->env, c->listener, "progress", (int64_t)bytes, (int64_t)bytes) == 0) reply = "ok";
    }
closing:
    if (src >= 0 && src != hdd1) close(src);
done:;
    char *rm[] = {"rm", "-rf", "--", stage, NULL};
    run_tool(rm, NULL, NULL);
    free(dir);
    free(stage);
    free(tree);
    free(archive);
    return reply;
}

JNIEXPORT jstring JNICALL Java_com_rm_frond_ZaurusCf_build(JNIEnv *env, jclass cls, jint hdd1, jlong hdd1Size, jint font, jboolean require, jint gb, jint out, jstring jdevice, jobject listener) {
    cf_t c = {env, listener};
    char *device = jstr(env, jdevice);
    const char *reply = build(&c, hdd1, font, require, gb, out, device ? device : "");
    free(device);
    (void)hdd1Size;
    if ((*env)->ExceptionCheck(env)) return NULL;
    return newstr(env, reply ? reply : "error Couldn't create the CF image.");
}
