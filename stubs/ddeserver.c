/*
 * Stand-in for a DDE server program, in place of the spreadsheet and the browser that the
 * examples talk to: `ddeserver SERVICE TOPIC` serves that one service and topic to any number of
 * clients at once, through the stand-in DDEML's sockets (ddewire.h). It keeps a table of items:
 * a request returns the item's value (empty when unset), a poke stores it, an execute is
 * accepted, and each change of an item is sent to every client that advises it. A line
 * ITEM=value on its standard input changes an item as a person typing would. It prints a line
 * for each thing it does.
 */
#include <poll.h>
#include <signal.h>
#include <strings.h>
#include <sys/un.h>
#include "ddewire.h"

#define MAXCLIENTS 64

struct item {
    char *name;
    BYTE *value;
    DWORD len;
    struct item *next;
};

struct link {
    int fd;
    char *item;
    struct link *next;
};

static const char *topic;
static struct item *items;
static struct link *links;
static struct sockaddr_un addr = { AF_UNIX };

static struct item *find(const char *name, int create)
{
    struct item *i;

    for (i = items; i; i = i->next)
        if (!strcasecmp(i->name, name))
            return i;
    if (!create)
        return NULL;
    i = calloc(1, sizeof *i);
    i->name = strdup(name);
    i->next = items;
    return items = i;
}

static void set(const char *name, const BYTE *value, DWORD len)
{
    struct item *i = find(name, 1);
    struct link *l;

    free(i->value);
    i->value = malloc(len + 1);
    memcpy(i->value, value, len);
    i->len = len;
    for (l = links; l; l = l->next)
        if (!strcasecmp(l->item, name))
            wire_send(l->fd, XTYP_ADVDATA, 0, WIRE_OK, l->item, value, len);
}

/* Ends the links of client fd to item, or to every item when item is NULL; returns how many. */
static int unadvise(int fd, const char *item)
{
    struct link **p = &links, *l;
    int n = 0;

    while ((l = *p))
        if (l->fd == fd && (!item || !strcasecmp(l->item, item))) {
            *p = l->next;
            free(l->item);
            free(l);
            n++;
        } else {
            p = &l->next;
        }
    return n;
}

/* Answers one message of client fd; returns -1 when the client is to be dropped. */
static int serve(int fd)
{
    struct dde_wire w;
    struct item *i;
    struct link *l;
    char *name;
    BYTE *data;
    int ok = 1;

    if (wire_read(fd, &w, &name, &data))
        return -1;
    i = find(name, 0);
    switch (w.type) {
    case XTYP_CONNECT:
        ok = !strcasecmp(name, topic);
        printf("connect %s: %s\n", name, ok ? "accepted" : "refused");
        break;
    case XTYP_REQUEST:
        printf("request %s = %.*s\n", name, i ? (int)i->len : 0, i ? (char *)i->value : "");
        break;
    case XTYP_POKE:
        printf("poke %s = %.*s\n", name, (int)w.dlen, (char *)data);
        set(name, data, w.dlen);
        break;
    case XTYP_EXECUTE:
        printf("execute %s\n", (char *)data);
        break;
    case XTYP_ADVSTART:
        printf("advise start %s\n", name);
        l = malloc(sizeof *l);
        *l = (struct link){ fd, strdup(name), links };
        links = l;
        break;
    case XTYP_ADVSTOP:
        ok = unadvise(fd, name) > 0;
        printf("advise stop %s%s\n", name, ok ? "" : ": no link, refused");
        break;
    default:
        ok = 0;
    }
    i = w.type == XTYP_REQUEST ? i : NULL;
    wire_send(fd, w.type, w.id, w.flags | (ok ? WIRE_OK : 0), name, i ? i->value : NULL, i ? i->len : 0);
    free(name);
    free(data);
    return ok || w.type != XTYP_CONNECT ? 0 : -1;
}

/* Handles each whole line ITEM=value in buf, and returns how many bytes of buf are left. */
static size_t typed(char *buf, size_t len)
{
    char *nl, *eq;

    while ((nl = memchr(buf, '\n', len))) {
        *nl = 0;
        if ((eq = strchr(buf, '='))) {
            *eq = 0;
            printf("set %s = %s\n", buf, eq + 1);
            set(buf, (BYTE *)eq + 1, strlen(eq + 1));
        }
        len -= nl + 1 - buf;
        memmove(buf, nl + 1, len);
    }
    return len;
}

static void quit(int sig)
{
    unlink(addr.sun_path);
    _exit(0);
}

int main(int argc, char **argv)
{
    struct pollfd p[MAXCLIENTS + 2];
    char in[4096];
    size_t inlen = 0;
    ssize_t r;
    int n = 0, k;

    if (argc != 3) {
        fprintf(stderr, "usage: ddeserver SERVICE TOPIC\n");
        return 2;
    }
    topic = argv[2];
    wire_path(addr.sun_path, sizeof addr.sun_path, argv[1]);
    setvbuf(stdout, NULL, _IOLBF, 0);
    signal(SIGPIPE, SIG_IGN);
    signal(SIGINT, quit);
    signal(SIGTERM, quit);
    p[0].fd = socket(AF_UNIX, SOCK_STREAM, 0);
    unlink(addr.sun_path);
    if (bind(p[0].fd, (struct sockaddr *)&addr, sizeof addr) || listen(p[0].fd, 16)) {
        perror(addr.sun_path);
        return 1;
    }
    printf("serving %s %s at %s\n", argv[1], topic, addr.sun_path);
    p[1].fd = 0;
    for (;;) {
        for (k = 0; k < n + 2; k++)
            p[k].events = POLLIN;
        if (poll(p, n + 2, -1) <= 0)
            continue;
        if ((p[0].revents & POLLIN) && n < MAXCLIENTS && (p[n + 2].fd = accept(p[0].fd, NULL, NULL)) >= 0)
            p[2 + n++].revents = 0;
        if (p[1].revents) {
            if ((r = read(0, in + inlen, sizeof in - inlen)) > 0)
                inlen = typed(in, inlen + r);
            else
                p[1].fd = -1;
        }
        for (k = 2; k < n + 2; k++)
            if (p[k].revents && serve(p[k].fd)) {
                printf("disconnect\n");
                unadvise(p[k].fd, NULL);
                close(p[k].fd);
                p[k--] = p[--n + 2];
            }
    }
}
