/* Stand-in for the emulator core (libmain / libmain68k), written for this project from the app's
 * calls; it draws no real screen. This file: the machine's switches and readings. Plain two-state
 * settings are one table (the command that sets a value, the one that reads it, the values it
 * takes); the others (phone, audio jack, Zaurus lid, HP PC Card, sound, battery, camera, sync …)
 * have a handler each. Every answer is the state last set, and the state goes into the session
 * as `key=value` lines. */
#define _GNU_SOURCE
#include "core.h"

#include <dirent.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/mman.h>
#include <fcntl.h>
#include <unistd.h>

/* A setting: `set <value>` changes it (a value may be given as `word>stored`), `get` reads it;
 * set and get may be one command, read with no argument. "*" takes any one word. */
typedef struct { const char *set, *get, *values, *start; char value[48]; } knob_t;

static knob_t knobs[] = {
    {"hold", "hold-state", "on off", "off", ""},
    {"keyboard-attach", "keyboard-state", "on>attached off>detached", "detached", ""},
    {"gamepad", "gamepad-state", "on off", "off", ""},
    {"cradle", "cradle-setting", "attached detached", "attached", ""},
    {"network-mode", "network-mode", "disabled wireless internet connected timeout disconnected", "disabled", ""},
    {"psion-case", "psion-case", "open closed", "open", ""},
    {"zaurus-sd-family", "zaurus-sd-family", "sd mmc", "sd", ""},
    {"zaurus-cf-network", "zaurus-cf-network", "*", "off", ""},
    {"microphone", "microphone-state", "on off", "off", ""},
};
#define KNOBS (sizeof knobs / sizeof *knobs)

static knob_t *knob(const char *name) {
    for (size_t i = 0; i < KNOBS; i++) if (!strcmp(knobs[i].set, name)) return &knobs[i];
    return NULL;
}

/* The value a knob stores for [arg], or NULL when it doesn't take it. */
static int knob_accepts(const knob_t *k, const char *arg, char *out, size_t size) {
    if (!strcmp(k->values, "*")) {
        if (blank(arg) || strchr(arg, ' ')) return 0;
        snprintf(out, size, "%s", arg);
        return 1;
    }
    char w[40];
    for (int i = 0; word_at(k->values, i, w, sizeof w); i++) {
        char *to = strchr(w, '>');
        if (to) *to++ = 0;
        if (!strcmp(w, arg)) { snprintf(out, size, "%s", to ? to : w); return 1; }
    }
    return 0;
}

const char *knob_value(const char *set) {
    knob_t *k = knob(set);
    return k ? k->value : "";
}

static int knob_command(const char *command, const char *arg, reply_t *r) {
    for (size_t i = 0; i < KNOBS; i++) {
        knob_t *k = &knobs[i];
        int set = !strcmp(command, k->set), get = !strcmp(command, k->get);
        if (!set && !get) continue;
        if (set && !blank(arg)) {
            char value[48];
            if (!knob_accepts(k, arg, value, sizeof value))
                return refuse(r, "failed", "%s doesn't take \"%s\".", command, arg);
            snprintf(k->value, sizeof k->value, "%s", value);
        } else if (!get) return refuse(r, "failed", "%s needs a value.", command);
        return done(r, "%s", k->value);
    }
    return refuse(r, "failed", "No setting answers %s.", command);
}

/* ---- the rest of the machine's state ---- */

static struct {
    int phone_on, sim_in, signal;
    char jack[16];            /* none, headphones, remote */
    char lid[24];
    int door_locked;
    char hp_socket[16], hp_card[16];
    char geofox[16];
    char sound[16];           /* on, muted, off */
    char battery[48];
    char display[160], speed[32], psion_model[16];
    char camera[16];
    uint32_t camera_frame;    /* the last frame the log names */
    int camera_watch;         /* the frame file is read for new frames */
    int orientation;          /* 1 portrait, 2 landscape, 3 reverse portrait, 4 reverse landscape */
    int resets;
    char dana_keyboard[16], dana_zoom[8], dana_pointer[8];
    double dana_x, dana_y;
    char sync[16];            /* the sync that runs: "", HotSync, ActiveSync, asking, Psion */
    int partnership;          /* ActiveSync was set up with a partnership: it asks no more */
    char ssd_door[8], ssd_a[64], ssd_b[64];
} S;

static const char *orientations[] = {"portrait", "landscape", "reverse-portrait", "reverse-landscape"};

void state_start(void) {
    memset(&S, 0, sizeof S);
    for (size_t i = 0; i < KNOBS; i++) snprintf(knobs[i].value, sizeof knobs[i].value, "%s", knobs[i].start);
    S.sim_in = 1;
    S.signal = 4;
    strcpy(S.jack, "none");
    strcpy(S.lid, "open");
    S.door_locked = 1;
    strcpy(S.hp_socket, "cf");
    strcpy(S.hp_card, "off");
    strcpy(S.geofox, "off");
    strcpy(S.sound, "on");
    strcpy(S.battery, "max battery");
    strcpy(S.camera, "pattern");
    S.orientation = 1;
    strcpy(S.dana_keyboard, "auto");
    strcpy(S.dana_zoom, "fit");
    strcpy(S.dana_pointer, "touch");
    strcpy(S.ssd_door, "closed");
    /* An SSD staged with the machine (SiboAccessories) names itself in cards/slot-a. */
    char *staged = M.dir ? path_in(M.dir, "cards/slot-a") : NULL;
    buf_t slot_a = {0};
    if (staged && !read_file(staged, &slot_a))
        snprintf(S.ssd_a, sizeof S.ssd_a, "%.*s", (int)strcspn(buf_str(&slot_a), "\n"), buf_str(&slot_a));
    buf_free(&slot_a);
    free(staged);
    if (M.camera) {
        /* The shared frame file the app writes pictures into: "FrondCam", version 1, capacity. */
        const size_t capacity = 1280 * 960 * 4;
        int fd = open(M.camera, O_RDWR | O_CREAT | O_CLOEXEC, 0600);
        unsigned char head[16] = "FrondCam";
        if (fd >= 0 && (pread(fd, head, 16, 0) != 16 || memcmp(head, "FrondCam\1\0\0\0", 12))) {
            memcpy(head, "FrondCam\1\0\0\0", 12);
            for (int i = 0; i < 4; i++) head[12 + i] = (unsigned char)(capacity >> 8 * i);
            if (ftruncate(fd, 0) || ftruncate(fd, (off_t)(64 + capacity)) || pwrite(fd, head, 16, 0) != 16)
                core_log("camera: couldn't make %s", M.camera);
        }
        if (fd >= 0) close(fd);
    }
}

void state_save(buf_t *out) {
    for (size_t i = 0; i < KNOBS; i++) buf_printf(out, "%s=%s\n", knobs[i].set, knobs[i].value);
    buf_printf(out, "phone=%s %s %d\njack=%s\nlid=%s\ndoor=%s\nhp-socket=%s\nhp-card=%s\ngeofox=%s\n",
        S.phone_on ? "on" : "off", S.sim_in ? "in" : "out", S.signal, S.jack, S.lid,
        S.door_locked ? "locked" : "unlocked", S.hp_socket, S.hp_card, S.geofox);
    buf_printf(out, "sound=%s\norientation=%d\nresets=%d\ndana=%s %s %s %g %g\nssd=%s|%s|%s\n", S.sound,
        S.orientation, S.resets, S.dana_keyboard, S.dana_zoom, S.dana_pointer, S.dana_x, S.dana_y,
        S.ssd_door, S.ssd_a, S.ssd_b);
    buf_printf(out, "partnership=%d\n", S.partnership);
}

void state_load_line(const char *key, const char *value) {
    knob_t *k = knob(key);
    char on[8], sim[8];
    if (k) snprintf(k->value, sizeof k->value, "%s", value);
    else if (!strcmp(key, "phone") && sscanf(value, "%7s %7s %d", on, sim, &S.signal) == 3) {
        S.phone_on = !strcmp(on, "on");
        S.sim_in = !strcmp(sim, "in");
    }
    else if (!strcmp(key, "jack")) snprintf(S.jack, sizeof S.jack, "%s", value);
    else if (!strcmp(key, "lid")) snprintf(S.lid, sizeof S.lid, "%s", value);
    else if (!strcmp(key, "door")) S.door_locked = !strcmp(value, "locked");
    else if (!strcmp(key, "hp-socket")) snprintf(S.hp_socket, sizeof S.hp_socket, "%s", value);
    else if (!strcmp(key, "hp-card")) snprintf(S.hp_card, sizeof S.hp_card, "%s", value);
    else if (!strcmp(key, "geofox")) snprintf(S.geofox, sizeof S.geofox, "%s", value);
    else if (!strcmp(key, "sound")) snprintf(S.sound, sizeof S.sound, "%s", value);
    else if (!strcmp(key, "battery")) snprintf(S.battery, sizeof S.battery, "%s", value);
    else if (!strcmp(key, "display")) snprintf(S.display, sizeof S.display, "%s", value);
    else if (!strcmp(key, "speed")) snprintf(S.speed, sizeof S.speed, "%s", value);
    else if (!strcmp(key, "psion-model")) snprintf(S.psion_model, sizeof S.psion_model, "%s", value);
    else if (!strcmp(key, "orientation")) S.orientation = atoi(value) >= 1 && atoi(value) <= 4 ? atoi(value) : 1;
    else if (!strcmp(key, "resets")) S.resets = atoi(value);
    else if (!strcmp(key, "partnership")) S.partnership = atoi(value);
    else if (!strcmp(key, "dana"))
        sscanf(value, "%15s %7s %7s %lf %lf", S.dana_keyboard, S.dana_zoom, S.dana_pointer, &S.dana_x, &S.dana_y);
    else if (!strcmp(key, "ssd")) {
        const char *a = strchr(value, '|'), *b = a ? strchr(a + 1, '|') : NULL;
        if (b) snprintf(S.ssd_door, sizeof S.ssd_door, "%.*s", (int)(a - value), value);
        if (b) snprintf(S.ssd_a, sizeof S.ssd_a, "%.*s", (int)(b - a - 1), a + 1);
        if (b) snprintf(S.ssd_b, sizeof S.ssd_b, "%s", b + 1);
    }
}

/* ---- handlers ---- */

static int phone_reply(reply_t *r) { return done(r, "%s %s %d", S.phone_on ? "on" : "off", S.sim_in ? "in" : "out", S.signal); }

static int phone(const char *command, const char *arg, reply_t *r) {
    if (!strcmp(command, "phone-power")) {
        if (!word_is(arg, "on off")) return refuse(r, "failed", "phone-power takes on or off.");
        S.phone_on = !strcmp(arg, "on");
    } else if (!strcmp(command, "phone-sim")) {
        if (!word_is(arg, "in out")) return refuse(r, "failed", "phone-sim takes in or out.");
        if (S.phone_on) return refuse(r, "failed", "Turn the phone's radio off before changing the SIM.");
        S.sim_in = !strcmp(arg, "in");
    } else if (!strcmp(command, "phone-signal")) {
        char *end;
        long bars = blank(arg) ? -1 : strtol(arg, &end, 10);
        if (bars < 0 || bars > 5 || *end) return refuse(r, "failed", "The signal is 0 to 5 bars.");
        S.signal = (int)bars;
    }
    return phone_reply(r);
}

/* One audio jack: headphones or the Zaurus remote, never both. */
static int jack(const char *command, const char *arg, reply_t *r) {
    const char *mine = !strcmp(command, "headphones") ? "headphones" : "remote";
    if (!strcmp(command, "zaurus-remote-state")) return done(r, "%s", strcmp(S.jack, "remote") ? "out" : "in");
    if (!word_is(arg, "in out")) return refuse(r, "failed", "%s takes in or out.", command);
    if (!strcmp(arg, "in")) snprintf(S.jack, sizeof S.jack, "%s", mine);
    else if (!strcmp(S.jack, mine)) strcpy(S.jack, "none");
    return done(r, "%s", strcmp(S.jack, mine) ? "out" : "in");
}

static int remote_key(const char *command, const char *arg, reply_t *r) {
    (void)command;
    char key[32], way[8];
    if (blank(arg) || sscanf(arg, "%31s %7s", key, way) != 2 || !word_is(way, "down up"))
        return refuse(r, "failed", "zaurus-remote-key takes a key and down or up.");
    if (strcmp(S.jack, "remote")) return refuse(r, "failed", "The remote isn't plugged in.");
    core_log("remote: %s %s", key, way);
    return done(r, "%s %s", key, way);
}

static int zaurus_hardware(const char *command, const char *arg, reply_t *r) {
    if (!strcmp(command, "zaurus-battery-door")) {
        if (!word_is(arg, "locked unlocked")) return refuse(r, "failed", "The battery switch is locked or unlocked.");
        S.door_locked = !strcmp(arg, "locked");
    } else if (!blank(arg)) {
        if (strchr(arg, ' ')) return refuse(r, "failed", "zaurus-lid takes one word.");
        snprintf(S.lid, sizeof S.lid, "%s", arg);
    }
    return done(r, "%s %s", S.lid, S.door_locked ? "locked" : "unlocked");
}

static int zaurus_update(const char *command, const char *arg, reply_t *r) {
    (void)arg;
    if (!strcmp(command, "zaurus-update-mode")) {
        core_log("zaurus: restarting into update mode");
        return done(r, "update mode");
    }
    return done(r, "%s", M.rom_size ? "available" : "unavailable");
}

static int usb_drive(const char *command, const char *arg, reply_t *r) {
    if (!strcmp(command, "zaurus-usb-host") && blank(arg)) return refuse(r, "failed", "zaurus-usb-host takes an image or off.");
    char *image = core_path("usb-drive.img");
    if (!strcmp(command, "zaurus-usb-host")) {
        if (!strcmp(arg, "off")) unlink(image);
        else {
            char *dir = core_path("");
            make_dirs(dir);
            free(dir);
            if (file_size(arg) <= 0 || copy_file(arg, image)) {
                free(image);
                return refuse(r, "image", "Couldn't read the disk image.");
            }
        }
    }
    int64_t size = file_size(image);
    free(image);
    if (size < 0) return done(r, "off");
    return done(r, "drive %lld", (long long)size);
}

static int hp(const char *command, const char *arg, reply_t *r) {
    if (!strcmp(command, "hp-panel-key")) {
        if (blank(arg)) return refuse(r, "failed", "hp-panel-key needs a key.");
        core_log("hp: display key %s", arg);
        return done(r, "%s", arg);
    }
    if (!strcmp(command, "hp-cf-socket")) {
        if (!blank(arg)) {
            if (!word_is(arg, "cf pc-card")) return refuse(r, "failed", "The CF slot takes cf or pc-card.");
            snprintf(S.hp_socket, sizeof S.hp_socket, "%s", arg);
            if (!strcmp(arg, "cf")) strcpy(S.hp_card, "off");
        }
        return done(r, "%s", S.hp_socket);
    }
    if (!blank(arg)) {
        if (!word_is(arg, "modem ethernet off")) return refuse(r, "failed", "The PC Card is modem, ethernet or off.");
        if (strcmp(arg, "off") && strcmp(S.hp_socket, "pc-card"))
            return refuse(r, "failed", "The CF slot holds no PC Card adapter.");
        snprintf(S.hp_card, sizeof S.hp_card, "%s", arg);
    }
    return done(r, "%s", S.hp_card);
}

static int geofox(const char *command, const char *arg, reply_t *r) {
    if (!strcmp(command, "geofox-modem")) {
        if (!word_is(arg, "modem off")) return refuse(r, "failed", "geofox-modem takes modem or off.");
        snprintf(S.geofox, sizeof S.geofox, "%s", arg);
    }
    return done(r, "%s", strcmp(S.geofox, "modem") ? "off" : "modem inserted");
}

static int sound(const char *command, const char *arg, reply_t *r) {
    if (!strcmp(command, "sound-mode")) {
        if (!word_is(arg, "on off")) return refuse(r, "failed", "sound-mode takes on or off.");
        strcpy(S.sound, strcmp(arg, "on") ? "muted" : "on");
    } else if (!strcmp(command, "audio-off")) strcpy(S.sound, "off");
    else if (!strcmp(command, "audio-on")) strcpy(S.sound, "on");
    return done(r, "%s", S.sound);
}

static int battery(const char *command, const char *arg, reply_t *r) {
    if (!strcmp(command, "battery")) {
        char mode[8], word[16], extra;
        int level = 0;
        int ok = !blank(arg) && ((sscanf(arg, "max %15s %c", word, &extra) == 1) ||
            (sscanf(arg, "%7s %d %15s %c", mode, &level, word, &extra) == 3 && word_is(mode, "level host") &&
                level >= 0 && level <= 100));
        if (!ok || !word_is(word, "charging battery")) return refuse(r, "failed", "That isn't a battery setting: %s", arg ? arg : "");
        snprintf(S.battery, sizeof S.battery, "%s", arg);
    }
    return done(r, "%s", S.battery);
}

/* Reads the frame file's last whole frame, logging it when it is new; 0 when there is none. */
static int camera_frame(void) {
    unsigned char head[40];
    int fd = M.camera ? open(M.camera, O_RDONLY | O_CLOEXEC) : -1;
    int got = fd >= 0 && pread(fd, head, sizeof head, 0) == (ssize_t)sizeof head;
    if (fd >= 0) close(fd);
    uint32_t seq = got ? (uint32_t)(head[16] | head[17] << 8 | head[18] << 16 | (uint32_t)head[19] << 24) : 0;
    if (!got || memcmp(head, "FrondCam", 8) || seq == 0 || seq & 1) return 0;
    if (seq != S.camera_frame)
        core_log("camera: frame %u, %dx%d format %d", seq, head[24] | head[25] << 8, head[28] | head[29] << 8, head[20]);
    S.camera_frame = seq;
    return 1;
}

/* While the camera takes frames, the frame file is read four times a second for the frames the app writes. */
static void camera_watch(void *unused) {
    (void)unused;
    S.camera_watch = !strcmp(S.camera, "frames");
    if (S.camera_watch) camera_frame(), timer_after(250, camera_watch, NULL);
}

static int camera(const char *command, const char *arg, reply_t *r) {
    if (!strcmp(command, "camera")) {
        if (!word_is(arg, "pattern frames")) return refuse(r, "failed", "camera takes pattern or frames.");
        if (!strcmp(arg, "frames") && !camera_frame())
            return refuse(r, "not-ready", "No picture has been written for the camera.");
        snprintf(S.camera, sizeof S.camera, "%s", arg);
        if (!S.camera_watch) camera_watch(NULL);
    }
    return done(r, "%s", S.camera);
}

static int settings(const char *command, const char *arg, reply_t *r) {
    if (blank(arg)) return refuse(r, "failed", "%s needs a value.", command);
    if (!strcmp(command, "display")) snprintf(S.display, sizeof S.display, "%s", arg);
    else snprintf(S.speed, sizeof S.speed, "%s", arg);
    return done(r, "%s", arg);
}

static int state_key_typed(int code, int down, int shift) {
    /* The US layout's punctuation keys (comma, period, grave .. slash), plain and shifted. */
    static const char keys[] = {55, 56, 68, 69, 70, 71, 72, 73, 74, 75, 76, 0};
    const char *k = code >= 55 && code <= 76 ? strchr(keys, code) : NULL;
    char c = 0;
    if (code >= 29 && code <= 54) c = (char)((shift ? 'A' : 'a') + code - 29);
    else if (code >= 7 && code <= 16) c = shift ? ")!@#$%^&*("[code - 7] : (char)('0' + code - 7);
    else if (code == 62) c = ' ';
    else if (code == 66) c = '\n';
    else if (code == 61) c = '\t';
    else if (code == 67) c = '\b';
    else if (k) c = (shift ? "<>~_+{}|:\"?" : ",.`-=[]\\;'/")[k - keys];
    if (!c) return 0;
    if (down) ports_typed(&c, 1);
    return 1;
}

/* `key <android keycode> down|up <shift> <shift-on>`: the key goes to the guest; a character it
 * types goes out wherever the machine sends text (its connected ports and attached printers). */
static int key(const char *command, const char *arg, reply_t *r) {
    (void)command;
    int code;
    char way[8], shift[8], second[8];
    if (blank(arg) || sscanf(arg, "%d %7s %7s %7s", &code, way, shift, second) != 4 || !word_is(way, "down up"))
        return refuse(r, "failed", "key takes a key code, down or up, and two modifiers.");
    int typed = state_key_typed(code, !strcmp(way, "down"), !strcmp(shift, "true"));
    return done(r, typed ? "typed" : "pressed");
}


static int dana_view(const char *command, const char *arg, reply_t *r) {
    (void)command;
    char keyboard[16] = "", zoom[8] = "", pointer[8] = "";
    double x = -1, y = -1;
    if (!blank(arg)) {
        char *copy = strdup(arg), *save = NULL;
        for (char *w = strtok_r(copy, " ", &save); w; w = strtok_r(NULL, " ", &save)) {
            if (!strncmp(w, "keyboard=", 9)) snprintf(keyboard, sizeof keyboard, "%s", w + 9);
            else if (!strncmp(w, "zoom=", 5)) snprintf(zoom, sizeof zoom, "%s", w + 5);
            else if (!strncmp(w, "pointer=", 8)) snprintf(pointer, sizeof pointer, "%s", w + 8);
            else if (!strncmp(w, "pan-x=", 6)) x = atof(w + 6);
            else if (!strncmp(w, "pan-y=", 6)) y = atof(w + 6);
        }
        free(copy);
    }
    if (!word_is(keyboard, "auto compact full hidden") || !word_is(zoom, "fit 1 1.5 2 3") ||
        !word_is(pointer, "touch pan") || x < 0 || x > 560 || y < 0 || y > 160)
        return refuse(r, "failed", "That isn't a Dana view: %s", arg ? arg : "");
    snprintf(S.dana_keyboard, sizeof S.dana_keyboard, "%s", keyboard);
    snprintf(S.dana_zoom, sizeof S.dana_zoom, "%s", zoom);
    snprintf(S.dana_pointer, sizeof S.dana_pointer, "%s", pointer);
    S.dana_x = x;
    S.dana_y = y;
    /* The stand-in has no physical keyboard, so automatic shows the full one. */
    return done(r, "dana-view: keyboard=%s resolved=%s zoom=%s pan-x=%g pan-y=%g pointer=%s density=1.0 physical=off page=abc",
        keyboard, strcmp(keyboard, "auto") ? keyboard : "full", zoom, x, y, pointer);
}

static int machine(const char *command, const char *arg, reply_t *r) {
    if (!strcmp(command, "guest-orientation")) return done(r, "%s", orientations[S.orientation - 1]);
    if (!strcmp(command, "rotate")) {
        S.orientation = S.orientation % 4 + 1;
        push_event("orientation", "%d", S.orientation);
        return done(r, "%s", orientations[S.orientation - 1]);
    }
    if (!strcmp(command, "reset")) {
        S.resets++;
        core_log("reset %d", S.resets);
        return done(r, "reset");
    }
    buf_t b = {0};
    /* input-replay: a file of pen events the machine plays back. */
    if (blank(arg) || read_file(arg, &b)) return refuse(r, "failed", "Couldn't read the replay %s.", arg ? arg : "");
    int events = 0;
    for (char *line = b.p, *next; line && *line; line = next) {
        next = strchr(line, '\n');
        if (next) *next++ = 0;
        core_log("replay: %s", line);
        events++;
    }
    buf_free(&b);
    return done(r, "%d events", events);
}

/* SIBO: the keys and barcodes the machine gets, and its SSD slots. `sibo-ssd <change>` answers, as
 * `sibo-ssd state` does, the door, slot A, slot B, whether the Acorn Spell SSD is fitted, then the
 * images that can be fitted (the machine folder's cards/ files). The changes: `door open|closed`,
 * `insert a|b <image>` and `remove a|b` (with the door open; an image is in one slot at a time), and
 * `new <name>`, a blank 128 KiB SSD image, <name>.frondssd, in cards/ (the "FRSSD" header, version 1,
 * then the image erased to 0xFF). */
static int sibo(const char *command, const char *arg, reply_t *r) {
    if (strcmp(command, "sibo-ssd")) {
        if (blank(arg)) return refuse(r, "failed", "%s needs a value.", command);
        core_log("sibo: %s %s", command + 5, arg);
        return done(r, "%s", arg);
    }
    char op[8] = "", slot[4] = "";
    int at = 0;
    if (blank(arg) || sscanf(arg, "%7s %n", op, &at) != 1) return refuse(r, "failed", "sibo-ssd needs a request.");
    const char *rest = arg + at;
    char *cards = path_in(M.dir, "cards");
    if (!strcmp(op, "door")) {
        if (!word_is(rest, "open closed")) refuse(r, "failed", "The SSD door is open or closed.");
        else snprintf(S.ssd_door, sizeof S.ssd_door, "%s", rest);
    } else if (!strcmp(op, "insert") || !strcmp(op, "remove")) {
        int n = 0;
        char *image = NULL;
        if (sscanf(rest, "%3s %n", slot, &n) < 1 || !word_is(slot, "a b"))
            refuse(r, "failed", "The SSD slots are a and b.");
        else if (strcmp(S.ssd_door, "open"))
            refuse(r, "failed", "Open the SSD door first.");
        else if (!strcmp(op, "insert") && (blank(rest + n) || strchr(rest + n, '/') ||
                 file_size(image = path_in(cards, rest + n)) < 0))
            refuse(r, "failed", "There's no SSD image %s.", rest + n);
        else if (!strcmp(op, "insert") && strlen(rest + n) >= sizeof S.ssd_a)
            refuse(r, "failed", "The SSD image's name is too long.");
        else {
            char *mine = slot[0] == 'a' ? S.ssd_a : S.ssd_b, *other = slot[0] == 'a' ? S.ssd_b : S.ssd_a;
            if (!strcmp(op, "remove")) mine[0] = 0;
            else {
                if (!strcmp(other, rest + n)) other[0] = 0;
                snprintf(mine, sizeof S.ssd_a, "%s", rest + n);
            }
            core_log("sibo: SSD slot %s %s", slot, mine[0] ? mine : "empty");
        }
        free(image);
    } else if (!strcmp(op, "new")) {
        char *name = strfmt("%s.frondssd", rest);
        char *image = path_in(cards, name);
        if (blank(rest) || rest[0] == '.' || strchr(rest, '/') || strlen(name) >= sizeof S.ssd_a)
            refuse(r, "failed", "That can't be an SSD's name.");
        else if (file_size(image) >= 0) refuse(r, "failed", "There's an SSD called %s already.", rest);
        else {
            size_t size = 8 + 128 * 1024;
            unsigned char *bytes = malloc(size);
            memcpy(bytes, "FRSSD\1\0\0", 8);
            memset(bytes + 8, 0xFF, size - 8);
            make_dirs(cards);
            if (write_file(image, bytes, size)) refuse(r, "failed", "Couldn't make the SSD image.");
            free(bytes);
        }
        free(name);
        free(image);
    } else if (strcmp(op, "state")) refuse(r, "failed", "sibo-ssd doesn't know %s.", op);
    if (r->code[0]) {
        free(cards);
        return 0;
    }
    buf_t list = {0};
    int spell = 0;
    DIR *d = opendir(cards);
    for (struct dirent *e; d && (e = readdir(d));) {
        if (e->d_name[0] == '.' || !strstr(e->d_name, ".frondssd")) continue;
        if (!strcmp(e->d_name, "acorn-spell.frondssd")) spell = 1;
        buf_printf(&list, "\n%s", e->d_name);
    }
    if (d) closedir(d);
    free(cards);
    done(r, "%s\n%s\n%s\n%s%s", S.ssd_door, S.ssd_a, S.ssd_b, spell ? "spell" : "", buf_str(&list));
    buf_free(&list);
    return 0;
}

/* ---- syncs: the state the bar shows arrives as sync-state events ---- */

static void sync_step(void *text) {
    push_event("sync-state", "%s", (const char *)text);
    if (!strcmp(text, "off")) S.sync[0] = 0;
}

static void sync_run(const char *name) {
    snprintf(S.sync, sizeof S.sync, "%s", name);
    push_event("sync-state", "%s: connecting", name);
    timer_after(300, sync_step, !strcmp(name, "HotSync") ? "HotSync: synchronizing" : "ActiveSync: synchronizing");
    timer_after(600, sync_step, "off");
}

static void psion_synced(void *unused) {
    (void)unused;
    reply_t r = {0};
    sync_step((void *)"off");
    done_code(&r, "done", "Contacts synced");
    reply_later(&r);
}

static int sync_command(const char *command, const char *arg, reply_t *r) {
    if (!strcmp(command, "sync-route")) {
        if (!word_is(arg, "serial usb")) return refuse(r, "failed", "sync-route takes serial or usb.");
        return done(r, "%s", port_mode(arg));
    }
    if (!strcmp(command, "activesync-answer")) {
        if (strcmp(S.sync, "asking")) return refuse(r, "failed", "ActiveSync isn't asking anything.");
        if (!word_is(arg, "partnership guest")) return refuse(r, "failed", "The answer is partnership or guest.");
        core_log("activesync: %s", arg);
        S.partnership = !strcmp(arg, "partnership");
        sync_run("ActiveSync");
        return done(r, "%s", arg);
    }
    if (S.sync[0]) return refuse(r, "busy", "A sync is already running.");
    if (!strcmp(command, "psion-sync")) {
        /* The contacts go over the serial link for a while on the core's timer; the app waits for
         * the reply, which a cancel-files answers first. */
        core_log("psion sync: contacts");
        strcpy(S.sync, "Psion");
        push_event("sync-state", "Psion: syncing contacts");
        timer_after(1500, psion_synced, NULL);
        r->later = 1;
        return 0;
    }
    if (!strcmp(command, "activesync-start") && !blank(arg) && !strcmp(arg, "ask") && !S.partnership) {
        strcpy(S.sync, "asking");
        push_event("activesync-question", "partnership");
        return done_code(r, "started", "ActiveSync is asking about a partnership");
    }
    core_log("%s%s%s", command, blank(arg) ? "" : " over ", blank(arg) ? "" : arg);
    sync_run(!strcmp(command, "activesync-start") ? "ActiveSync" : "HotSync");
    return done_code(r, "started", "%s started", S.sync);
}

static int hotsync(const char *command, const char *arg, reply_t *r) {
    (void)arg;
    if (S.sync[0]) return refuse(r, "busy", "A sync is already running.");
    core_log("%s: the HotSync button", command);
    sync_run("HotSync");
    return done(r, "HotSync started");
}

const command_t state_commands[] = {
    {"hold", knob_command}, {"hold-state", knob_command},
    {"keyboard-attach", knob_command}, {"keyboard-state", knob_command},
    {"gamepad", knob_command}, {"gamepad-state", knob_command},
    {"cradle", knob_command}, {"cradle-setting", knob_command},
    {"network-mode", knob_command}, {"psion-case", knob_command},
    {"zaurus-sd-family", knob_command}, {"zaurus-cf-network", knob_command},
    {"microphone", knob_command}, {"microphone-state", knob_command},
    {"phone-state", phone}, {"phone-power", phone}, {"phone-sim", phone}, {"phone-signal", phone},
    {"headphones", jack}, {"zaurus-remote", jack}, {"zaurus-remote-state", jack},
    {"zaurus-remote-key", remote_key},
    {"zaurus-lid", zaurus_hardware}, {"zaurus-battery-door", zaurus_hardware},
    {"zaurus-update-mode", zaurus_update}, {"zaurus-update-mode-status", zaurus_update},
    {"zaurus-usb-host", usb_drive}, {"zaurus-usb-drive", usb_drive},
    {"hp-cf-socket", hp}, {"hp-pc-card", hp}, {"hp-panel-key", hp},
    {"geofox-modem", geofox}, {"geofox-modem-state", geofox},
    {"sound-state", sound}, {"sound-mode", sound}, {"audio-off", sound}, {"audio-on", sound},
    {"battery-state", battery}, {"battery", battery},
    {"camera", camera}, {"camera-state", camera},
    {"display", settings}, {"speed", settings},
    {"key", key}, {"dana-view", dana_view},
    {"guest-orientation", machine}, {"rotate", machine}, {"reset", machine}, {"input-replay", machine},
    {"sibo-key", sibo}, {"sibo-barcode", sibo}, {"sibo-barcode-scan", sibo}, {"sibo-ssd", sibo},
    {"sync-start", sync_command}, {"activesync-start", sync_command}, {"activesync-answer", sync_command}, {"psion-sync", sync_command},
    {"sync-route", sync_command}, {"hotsync", hotsync},
    {NULL, NULL},
};
