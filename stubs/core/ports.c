/* Stand-in for the emulator core (libmain / libmain68k), written for this project from the app's
 * calls; it draws no real screen. This file: the machine's ports and printers.
 *
 * `irda-mode`, `serial-mode`, `usb-mode` and `bluetooth-mode` set a port: `tcp:<port>` listens on
 * 127.0.0.1:<port>, `unix:<path>` listens on a socket at that path for the app's link engine
 * (infrared and serial; the engine connects there), a bare path for Bluetooth connects to the app's
 * socket there (and again when that link closes), a word (printer, modem, sync, on, network,
 * storage …) docks that device, `off` closes it. `<port>-state` answers `tcp 127.0.0.1:<port> listening|connected`,
 * `unix <path> listening|connected` or `off <reason>`. With no guest
 * program to talk, the machine's side of a port is plain: what arrives is written to the log, and
 * text typed on the machine (`key`) goes out on every connected port and into every attached
 * printer. A printer spools to a file (core/print-<printer>.spool) and answers `status` as
 * `attached|off <state> bytes=N last=<time> idle=<ms>`; `save <path>` hands the spool over. */
#define _GNU_SOURCE
#include "core.h"

#include <arpa/inet.h>
#include <errno.h>
#include <fcntl.h>
#include <netinet/in.h>
#include <poll.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/socket.h>
#include <sys/un.h>
#include <unistd.h>

typedef struct {
    const char *name, *mode_command, *state_command;
    char mode[24];            /* off, tcp, unix, or a docked device's word */
    int tcp_port;
    char path[4096];
    int listen_fd, conn_fd;
    char reason[96];          /* why it is off, for -state */
    int rejoining;            /* a Bluetooth link that closed waits on the timer to join again */
} port_t;

static port_t ports[] = {
    {"irda", "irda-mode", "irda-state", "", 0, "", -1, -1, ""},
    {"serial", "serial-mode", "serial-state", "", 0, "", -1, -1, ""},
    {"usb", "usb-mode", "usb-state", "", 0, "", -1, -1, ""},
    {"bluetooth", "bluetooth-mode", NULL, "", 0, "", -1, -1, ""},
    {"gdb", NULL, NULL, "", 0, "", -1, -1, ""},
};
#define PORTS (sizeof ports / sizeof *ports)

/* The USB printer is plugged in by `printer attach on`; the others are attached while their port
 * is set to them. */
typedef struct { const char *command, *port, *mode; int64_t last; } printer_t;

static printer_t printers[] = {
    {"printer", NULL, NULL, 0},
    {"ir-printer", "irda", "printer", 0},
    {"serial-printer", "serial", "printer", 0},
    {"plp-printer", "serial", "plp-printer", 0},
};
#define PRINTERS (sizeof printers / sizeof *printers)

static char usb_port[16];

static port_t *port(const char *name) {
    for (size_t i = 0; i < PORTS; i++) if (!strcmp(ports[i].name, name)) return &ports[i];
    return NULL;
}

static void close_port(port_t *p, const char *why) {
    if (p->conn_fd >= 0) close(p->conn_fd);
    if (p->listen_fd >= 0) close(p->listen_fd);
    if (p->listen_fd >= 0 && p->path[0]) unlink(p->path);
    p->conn_fd = p->listen_fd = -1;
    snprintf(p->reason, sizeof p->reason, "%s", why);
}

/* The address of the socket at [path]. A path longer than an address holds is reached through
 * /proc/self/fd and its folder, left open in *dir for the caller to close once bound or connected. */
static int unix_address(const char *path, struct sockaddr_un *a, int *dir) {
    const char *slash = strrchr(path, '/');
    *dir = -1;
    if (strlen(path) < sizeof a->sun_path) return snprintf(a->sun_path, sizeof a->sun_path, "%s", path), 0;
    if (!slash) return -1;
    char *folder = strndup(path, (size_t)(slash - path) + 1);
    *dir = open(folder, O_PATH | O_DIRECTORY | O_CLOEXEC);
    free(folder);
    if (*dir >= 0 && snprintf(a->sun_path, sizeof a->sun_path, "/proc/self/fd/%d/%s", *dir, slash + 1) < (int)sizeof a->sun_path) return 0;
    if (*dir >= 0) close(*dir);
    *dir = -1;
    return -1;
}

/* A socket listening at [path] (what was there is replaced), or with [listens] 0 connected to it;
 * -1 with errno when that fails, -2 when no socket reaches the path (it is too long). */
static int unix_socket(const char *path, int listens) {
    struct sockaddr_un a = {.sun_family = AF_UNIX};
    int dir, fd = socket(AF_UNIX, SOCK_STREAM | SOCK_CLOEXEC, 0);
    if (fd < 0 || unix_address(path, &a, &dir)) {
        if (fd >= 0) close(fd);
        return -2;
    }
    if (listens) unlink(path);
    int failed = listens ? bind(fd, (struct sockaddr *)&a, sizeof a) || listen(fd, 1) : connect(fd, (struct sockaddr *)&a, sizeof a);
    int e = errno;
    if (dir >= 0) close(dir);
    if (failed) close(fd), errno = e;
    return failed ? -1 : fd;
}

static int listen_on(int number) {
    int fd = socket(AF_INET, SOCK_STREAM | SOCK_CLOEXEC, 0), one = 1;
    struct sockaddr_in a = {.sin_family = AF_INET, .sin_port = htons((uint16_t)number), .sin_addr.s_addr = htonl(INADDR_LOOPBACK)};
    if (fd < 0) return -1;
    setsockopt(fd, SOL_SOCKET, SO_REUSEADDR, &one, sizeof one);
    if (bind(fd, (struct sockaddr *)&a, sizeof a) || listen(fd, 1)) { close(fd); return -1; }
    return fd;
}

void ports_start(int gdb_port) {
    for (size_t i = 0; i < PORTS; i++) {
        close_port(&ports[i], "the port is off");
        strcpy(ports[i].mode, "off");
        ports[i].tcp_port = 0;
        ports[i].path[0] = 0;
        ports[i].rejoining = 0;
    }
    for (size_t i = 0; i < PRINTERS; i++) printers[i].last = 0;
    strcpy(usb_port, "off");
    if (gdb_port > 0) {
        port_t *g = port("gdb");
        g->listen_fd = listen_on(gdb_port);
        g->tcp_port = gdb_port;
        strcpy(g->mode, g->listen_fd >= 0 ? "tcp" : "off");
        core_log(g->listen_fd >= 0 ? "gdb: listening on 127.0.0.1:%d" : "gdb: couldn't listen on 127.0.0.1:%d", gdb_port);
    }
}

void ports_stop(void) {
    for (size_t i = 0; i < PORTS; i++) close_port(&ports[i], "the emulator stopped");
}

const char *port_mode(const char *name) {
    port_t *p = port(name);
    return p ? p->mode : "off";
}

static int state_reply(port_t *p, reply_t *r) {
    if (!strcmp(p->mode, "tcp"))
        return done(r, "tcp 127.0.0.1:%d %s", p->tcp_port, p->conn_fd >= 0 ? "connected" : "listening");
    if (!strcmp(p->mode, "unix")) return done(r, "unix %s %s", p->path, p->conn_fd >= 0 ? "connected" : "listening");
    if (strcmp(p->mode, "off")) return done(r, "off the port is set to %s", p->mode);
    return done(r, "off %s", p->reason);
}

static int set_mode(const char *command, const char *arg, reply_t *r) {
    port_t *p = NULL;
    for (size_t i = 0; i < PORTS; i++) if (ports[i].mode_command && !strcmp(ports[i].mode_command, command)) p = &ports[i];
    if (blank(arg)) return refuse(r, "failed", "%s needs a mode.", command);
    if (!strcmp(p->name, "usb") && !strcmp(arg, "state")) {
        if (!strcmp(p->mode, "tcp")) return state_reply(p, r);
        return done(r, "%s", p->mode);
    }
    const char *docks = !strcmp(p->name, "irda") ? "off phone printer" : !strcmp(p->name, "serial") ? "off modem printer plp-printer"
        : !strcmp(p->name, "usb") ? "off sync on network storage" : "off";
    int tcp = !strncmp(arg, "tcp:", 4) && strcmp(p->name, "bluetooth");
    const char *unix_path = !strncmp(arg, "unix:", 5) && strcmp(p->name, "usb") ? arg + 5
        : !strcmp(p->name, "bluetooth") && arg[0] == '/' ? arg : NULL;
    if (!tcp && !unix_path && !word_is(arg, docks)) return refuse(r, "failed", "The %s port doesn't take %s.", p->name, arg);
    close_port(p, "the port is off");
    p->tcp_port = 0;
    p->path[0] = 0;
    if (tcp) {
        int number = atoi(arg + 4);
        int fd = number > 0 && number < 65536 ? listen_on(number) : -1;
        if (fd < 0) {
            strcpy(p->mode, "off");
            snprintf(p->reason, sizeof p->reason, "couldn't listen on 127.0.0.1:%s", arg + 4);
            return refuse(r, "failed", "The emulator couldn't listen on 127.0.0.1:%s: %s", arg + 4, strerror(errno));
        }
        p->listen_fd = fd;
        p->tcp_port = number;
        strcpy(p->mode, "tcp");
    } else if (unix_path) {
        int listens = strcmp(p->name, "bluetooth") != 0;
        int fd = strlen(unix_path) >= sizeof p->path ? -2 : unix_socket(unix_path, listens);
        if (fd == -2) {
            strcpy(p->mode, "off");
            return refuse(r, "failed", "The socket path %s is too long.", unix_path);
        }
        if (fd < 0) {
            int e = errno;
            strcpy(p->mode, "off");
            snprintf(p->reason, sizeof p->reason, "couldn't %s %s", listens ? "listen on" : "reach", unix_path);
            return refuse(r, "failed", "The emulator couldn't %s %s: %s", listens ? "listen on" : "reach", unix_path, strerror(e));
        }
        if (listens) p->listen_fd = fd;
        else p->conn_fd = fd;
        snprintf(p->path, sizeof p->path, "%s", unix_path);
        strcpy(p->mode, "unix");
    } else snprintf(p->mode, sizeof p->mode, "%s", arg);
    core_log("%s: %s", p->name, arg);
    if (!tcp && !unix_path) return done(r, "%s", p->mode);
    return state_reply(p, r);
}

static int read_state(const char *command, const char *arg, reply_t *r) {
    (void)arg;
    for (size_t i = 0; i < PORTS; i++) if (ports[i].state_command && !strcmp(ports[i].state_command, command)) return state_reply(&ports[i], r);
    return refuse(r, "failed", "No port answers %s.", command);
}

/* `bluetooth radio`: the virtual radio's link as the guest sees it. */
static int bluetooth(const char *command, const char *arg, reply_t *r) {
    (void)command;
    if (blank(arg) || strcmp(arg, "radio")) return refuse(r, "failed", "bluetooth takes radio.");
    port_t *p = port("bluetooth");
    if (!strcmp(p->mode, "unix") && p->conn_fd >= 0) return done(r, "connected");
    if (strcmp(p->reason, "the port is off")) return done(r, "disconnected: %s", p->reason);
    return done(r, "off");
}

/* ---- the printers ---- */

static int attached(printer_t *p) {
    if (!p->port) return !strcmp(usb_port, "printer");
    return !strcmp(port_mode(p->port), p->mode);
}

static char *spool(printer_t *p) {
    char *name = strfmt("print-%s.spool", p->command), *path = core_path(name);
    free(name);
    return path;
}

static int status_reply(printer_t *p, reply_t *r) {
    char *file = spool(p);
    int64_t bytes = file_size(file);
    free(file);
    if (bytes < 0) bytes = 0;
    int64_t idle = p->last ? now_ms() - p->last : -1;
    char last[24] = "none";
    if (p->last) snprintf(last, sizeof last, "%lld", (long long)(p->last / 1000));
    return done(r, "%s %s bytes=%lld last=%s idle=%lld", attached(p) ? "attached" : "off",
        bytes > 0 && idle >= 0 && idle < 3000 ? "receiving" : bytes > 0 ? "held" : "idle", (long long)bytes, last, (long long)idle);
}

static int printer(const char *command, const char *arg, reply_t *r) {
    printer_t *p = NULL;
    for (size_t i = 0; i < PRINTERS; i++) if (!strcmp(printers[i].command, command)) p = &printers[i];
    if (blank(arg)) return refuse(r, "failed", "%s needs status, attach, save or clear.", command);
    if (!strcmp(arg, "status")) return status_reply(p, r);
    char *file = spool(p);
    if (!p->port && (!strcmp(arg, "attach on") || !strcmp(arg, "attach off"))) {
        int on = !strcmp(arg, "attach on");
        if (on || !strcmp(usb_port, "printer")) strcpy(usb_port, on ? "printer" : "off");
        core_log("%s: %s", command, on ? "attached" : "detached");
    } else if (!strncmp(arg, "save ", 5)) {
        if (file_size(file) <= 0) {
            free(file);
            return refuse(r, "failed", "Nothing has been printed.");
        }
        if (copy_file(file, arg + 5)) {
            free(file);
            return refuse(r, "failed", "Couldn't write the print to %s.", arg + 5);
        }
        unlink(file);
        p->last = 0;
        core_log("%s: print handed to %s", command, arg + 5);
    } else if (!strcmp(arg, "clear")) {
        unlink(file);
        p->last = 0;
    } else {
        free(file);
        return refuse(r, "failed", "%s doesn't take %s.", command, arg);
    }
    free(file);
    return status_reply(p, r);
}

static int usb_port_command(const char *command, const char *arg, reply_t *r) {
    const char *network = knob_value("network-mode");
    int radio = !strcmp(network, "wireless");
    if (!strcmp(command, "wifi-module-state")) return done(r, "%s", radio ? "powered link=up ip=none" : "off");
    if (!strcmp(command, "usb-port")) {
        if (!word_is(arg, "off printer wifi")) return refuse(r, "failed", "The USB port takes off, printer or wifi.");
        snprintf(usb_port, sizeof usb_port, "%s", arg);
        core_log("usb port: %s", arg);
    }
    if (!strcmp(usb_port, "wifi")) return done(r, "wifi%s", radio ? " powered link=up ip=none" : "");
    return done(r, "%s", usb_port);
}

/* ---- the poll loop's share ---- */

/* A Bluetooth link that closed keeps the port on its path: it joins again as soon as the app's
 * socket there takes connections. `bluetooth-mode off` or another path ends the wait. */
static void rejoin(void *arg) {
    port_t *p = arg;
    p->rejoining = 0;
    if (strcmp(p->mode, "unix") || p->conn_fd >= 0) return;
    int fd = unix_socket(p->path, 0);
    if (fd >= 0) {
        p->conn_fd = fd;
        core_log("%s: joined %s again", p->name, p->path);
    } else {
        p->rejoining = 1;
        timer_after(500, rejoin, p);
    }
}

int ports_fds(struct pollfd *fds, int max, int *owners) {
    int n = 0;
    for (size_t i = 0; i < PORTS && n + 2 <= max; i++) {
        if (ports[i].listen_fd >= 0 && ports[i].conn_fd < 0) {
            fds[n] = (struct pollfd){.fd = ports[i].listen_fd, .events = POLLIN};
            owners[n++] = (int)i * 2;
        }
        if (ports[i].conn_fd >= 0) {
            fds[n] = (struct pollfd){.fd = ports[i].conn_fd, .events = POLLIN};
            owners[n++] = (int)i * 2 + 1;
        }
    }
    return n;
}

void ports_ready(int owner, int revents) {
    port_t *p = &ports[owner / 2];
    (void)revents;
    if (owner % 2 == 0) {
        int fd = accept4(p->listen_fd, NULL, NULL, SOCK_CLOEXEC);
        if (fd >= 0) {
            p->conn_fd = fd;
            if (p->tcp_port) core_log("%s: a peer connected on 127.0.0.1:%d", p->name, p->tcp_port);
            else core_log("%s: a peer connected on %s", p->name, p->path);
        }
        return;
    }
    char chunk[4096];
    ssize_t n = recv(p->conn_fd, chunk, sizeof chunk, 0);
    if (n > 0) {
        buf_t shown = {0};
        for (ssize_t i = 0; i < n && i < 64; i++) {
            unsigned char c = (unsigned char)chunk[i];
            if (c >= 0x20 && c < 0x7f && c != '\\') buf_add(&shown, &c, 1);
            else buf_printf(&shown, "\\x%02x", c);
        }
        core_log("%s: received %zd bytes: %s%s", p->name, n, buf_str(&shown), n > 64 ? "…" : "");
        buf_free(&shown);
        return;
    }
    close(p->conn_fd);
    p->conn_fd = -1;
    if (p->listen_fd >= 0) {
        core_log("%s: the peer left; listening again", p->name);
    } else {
        core_log("%s: the link closed", p->name);
        snprintf(p->reason, sizeof p->reason, "the link closed");
        if (!p->rejoining) p->rejoining = 1, timer_after(500, rejoin, p);
    }
}

void ports_typed(const char *text, size_t n) {
    for (size_t i = 0; i < PORTS; i++) {
        if (ports[i].conn_fd < 0 || !strcmp(ports[i].name, "gdb")) continue;
        if (send(ports[i].conn_fd, text, n, MSG_NOSIGNAL) != (ssize_t)n) core_log("%s: couldn't send", ports[i].name);
    }
    for (size_t i = 0; i < PRINTERS; i++) {
        if (!attached(&printers[i])) continue;
        char *dir = core_path(""), *file = spool(&printers[i]);
        make_dirs(dir);
        int fd = open(file, O_WRONLY | O_CREAT | O_APPEND | O_CLOEXEC, 0600);
        if (fd < 0 || write(fd, text, n) != (ssize_t)n) core_log("%s: couldn't spool", printers[i].command);
        else printers[i].last = now_ms();
        if (fd >= 0) close(fd);
        free(dir);
        free(file);
    }
}

const command_t port_commands[] = {
    {"irda-mode", set_mode}, {"serial-mode", set_mode}, {"usb-mode", set_mode}, {"bluetooth-mode", set_mode},
    {"irda-state", read_state}, {"serial-state", read_state}, {"usb-state", read_state},
    {"bluetooth", bluetooth},
    {"printer", printer}, {"ir-printer", printer}, {"serial-printer", printer}, {"plp-printer", printer},
    {"usb-port", usb_port_command}, {"usb-port-state", usb_port_command}, {"wifi-module-state", usb_port_command},
    {NULL, NULL},
};
