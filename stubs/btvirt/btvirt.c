/* Stand-in for the virtual Bluetooth radio, libbtvirt.so (an executable under a library's name, which
 * BtLink runs as `libbtvirt.so -s<folder>`), written for this project from the app's calls. It serves
 * the radio on the socket <folder>/bt-server-bredr: each connection is one controller, and what one sends
 * goes out on the air, to every other controller. It says what it does on its output, which BtLink logs,
 * and ends on SIGTERM or when its parent goes (its input closes). */
#define _GNU_SOURCE
#include <errno.h>
#include <poll.h>
#include <signal.h>
#include <stdio.h>
#include <string.h>
#include <sys/prctl.h>
#include <sys/socket.h>
#include <sys/un.h>
#include <unistd.h>

#define MAX 16

static volatile sig_atomic_t stop;

static void on_term(int sig) { (void)sig; stop = 1; }

int main(int argc, char **argv) {
    const char *folder = NULL;
    for (int i = 1; i < argc; i++) if (!strncmp(argv[i], "-s", 2)) folder = argv[i] + 2;
    if (!folder || !*folder) { fprintf(stderr, "usage: libbtvirt.so -s<folder>\n"); return 2; }
    prctl(PR_SET_PDEATHSIG, SIGTERM);
    signal(SIGTERM, on_term);
    signal(SIGPIPE, SIG_IGN);
    /* The folder may be deeper than a socket address holds: the server is bound from inside it. */
    struct sockaddr_un a = {.sun_family = AF_UNIX};
    strcpy(a.sun_path, "bt-server-bredr");
    int server = socket(AF_UNIX, SOCK_STREAM | SOCK_CLOEXEC, 0);
    if (chdir(folder) || server < 0 || (unlink(a.sun_path), bind(server, (struct sockaddr *)&a, sizeof a)) || listen(server, MAX)) {
        fprintf(stderr, "couldn't serve %s/bt-server-bredr: %s\n", folder, strerror(errno));
        return 1;
    }
    printf("radio on %s/bt-server-bredr\n", folder);
    fflush(stdout);
    int controllers[MAX], count = 0;
    while (!stop) {
        struct pollfd fds[MAX + 2] = {{.fd = server, .events = POLLIN}, {.fd = 0, .events = POLLIN}};
        for (int i = 0; i < count; i++) fds[i + 2] = (struct pollfd){.fd = controllers[i], .events = POLLIN};
        if (poll(fds, (nfds_t)count + 2, -1) < 0) continue;
        char chunk[4096];
        if (fds[1].revents && read(0, chunk, sizeof chunk) <= 0) break;
        for (int i = count - 1; i >= 0; i--) {
            if (!fds[i + 2].revents) continue;
            ssize_t n = recv(controllers[i], chunk, sizeof chunk, 0);
            if (n <= 0) {
                printf("controller %d left\n", controllers[i]);
                close(controllers[i]);
                controllers[i] = controllers[--count];
                continue;
            }
            printf("controller %d sent %zd bytes\n", controllers[i], n);
            for (int j = 0; j < count; j++) if (j != i) send(controllers[j], chunk, (size_t)n, MSG_NOSIGNAL);
        }
        if (fds[0].revents) {
            int fd = accept4(server, NULL, NULL, SOCK_CLOEXEC);
            if (fd >= 0 && count < MAX) {
                controllers[count++] = fd;
                printf("controller %d joined\n", fd);
            } else if (fd >= 0) close(fd);
        }
        fflush(stdout);
    }
    unlink(a.sun_path);
    printf("stopped\n");
    return 0;
}
