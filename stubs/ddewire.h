/*
 * Part of the stand-in DDEML (ddeml.c) and the stand-in server (ddeserver.c): how a client and
 * a server find each other and what they send.
 *
 * A server of SERVICE listens on the Unix domain socket DIR/service.dde, the service in lower
 * case, DIR being the environment variable DDE_DIR, or /tmp when it is unset. A conversation is
 * one connection to it. Every message is a struct dde_wire, in host byte order, followed by nlen
 * bytes of name and dlen bytes of data.
 *   client to server: type XTYP_CONNECT (name: the topic), XTYP_REQUEST, XTYP_POKE (data: the
 *     value), XTYP_EXECUTE (data: the command), XTYP_ADVSTART or XTYP_ADVSTOP (name: the item);
 *     id numbers the transaction, and flags holds WIRE_ASYNC for an asynchronous one.
 *   server to client: the answer to each transaction, with its type, id, flags and name, WIRE_OK
 *     added when the server did it, and for a request the item's value as data; and XTYP_ADVDATA
 *     (name: the item, data: its new value) for each change of an item that the client advises.
 * A server that refuses the topic answers the connect without WIRE_OK and closes the connection.
 */
#ifndef STUB_DDEWIRE_H
#define STUB_DDEWIRE_H

#include <ctype.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/socket.h>
#include <unistd.h>
#include <ddeml.h>

#define WIRE_ASYNC 1
#define WIRE_OK 2

struct dde_wire {
    uint32_t type, id, flags, nlen, dlen;
};

static void wire_path(char *path, size_t size, const char *service)
{
    const char *dir = getenv("DDE_DIR");
    char *p = path + snprintf(path, size, "%s/", dir ? dir : "/tmp");

    snprintf(p, size - (p - path), "%s.dde", service);
    for (; *p; p++)
        *p = tolower((unsigned char)*p);
}

static int wire_send(int fd, UINT type, DWORD id, DWORD flags, const char *name, const void *data, DWORD dlen)
{
    struct dde_wire w = { type, id, flags, 0, dlen };
    char *buf;
    ssize_t n;

    name = name ? name : "";
    w.nlen = strlen(name);
    buf = malloc(sizeof w + w.nlen + dlen);

    memcpy(buf, &w, sizeof w);
    memcpy(buf + sizeof w, name, w.nlen);
    memcpy(buf + sizeof w + w.nlen, data, dlen);
    n = send(fd, buf, sizeof w + w.nlen + dlen, MSG_NOSIGNAL);
    free(buf);
    return n == (ssize_t)(sizeof w + w.nlen + dlen) ? 0 : -1;
}

static int read_all(int fd, void *buf, size_t n)
{
    ssize_t r;

    for (; n > 0; n -= r, buf = (char *)buf + r)
        if ((r = read(fd, buf, n)) <= 0)
            return -1;
    return 0;
}

/* Reads one message; name and data come back NUL-terminated, for the caller to free. */
static int wire_read(int fd, struct dde_wire *w, char **name, BYTE **data)
{
    if (read_all(fd, w, sizeof *w))
        return -1;
    *name = calloc(w->nlen + 1, 1);
    *data = calloc(w->dlen + 1, 1);
    if (read_all(fd, *name, w->nlen) || read_all(fd, *data, w->dlen)) {
        free(*name);
        free(*data);
        return -1;
    }
    return 0;
}

#endif
