/*
 * Stand-in for Windows' DDEML, which Linux lacks: the client side only, and only the calls that
 * javadde3.c makes. It is compiled into libjavadde3.so. A conversation is a Unix domain socket
 * connected to a server's; ddewire.h says how the server is found and the wire format between
 * the two, and ddeserver.c is such a server.
 *
 * What arrives from a server outside a synchronous transaction's answer (advise data, answers to
 * asynchronous transactions, the end of the conversation) is queued, and PeekMessage and
 * DispatchMessage deliver it to the callback, one message each. One instance at a time.
 */
#include <poll.h>
#include <time.h>
#include <sys/un.h>
#include "ddewire.h"

struct conv {
    int fd;
    struct conv *next;
};

struct data {
    DWORD len;
    BYTE bytes[];
};

struct event {
    UINT type;
    HCONV conv;
    HSZ item;
    HDDEDATA data;
    DWORD id;
    struct event *next;
};

static PFNCALLBACK callback;
static struct conv *convs;
static struct event *head, *tail;
static UINT lastError;
static DWORD lastId;

static void *fail(UINT code)
{
    lastError = code;
    return NULL;
}

static void queue(UINT type, HCONV conv, char *item, HDDEDATA data, DWORD id)
{
    struct event *e = calloc(1, sizeof *e);

    *e = (struct event){ type, conv, (HSZ)item, data, id, NULL };
    if (tail)
        tail->next = e;
    else
        head = e;
    tail = e;
}

/*
 * Reads one message of c. Returns 1 for the answer to the synchronous transaction want, with
 * *res set, -1 when that answer is a refusal, -2 when the server has gone, 0 for anything else:
 * advise data and answers to asynchronous transactions are queued, a late answer is dropped.
 */
static int take(HCONV c, DWORD want, HDDEDATA *res)
{
    struct dde_wire w;
    char *name;
    BYTE *bytes;
    HDDEDATA h = NULL;

    if (wire_read(c->fd, &w, &name, &bytes)) {
        close(c->fd);
        c->fd = -1;
        queue(XTYP_DISCONNECT, c, NULL, NULL, 0);
        return -2;
    }
    if ((w.flags & WIRE_OK) && (w.type == XTYP_ADVDATA || w.type == XTYP_REQUEST)) {
        h = malloc(sizeof *h + w.dlen);
        h->len = w.dlen;
        memcpy(h->bytes, bytes, w.dlen);
    } else if (w.flags & WIRE_OK) {
        h = (HDDEDATA)TRUE;
    }
    free(bytes);
    if (w.type == XTYP_ADVDATA || (w.flags & WIRE_ASYNC)) {
        queue(w.type == XTYP_ADVDATA ? XTYP_ADVDATA : XTYP_XACT_COMPLETE, c, name, h, w.id);
        return 0;
    }
    free(name);
    if (w.id == want) {
        *res = h;
        return h ? 1 : -1;
    }
    DdeFreeDataHandle(h);
    return 0;
}

UINT WINAPI DdeInitialize(LPDWORD pidInst, PFNCALLBACK pfnCallback, DWORD afCmd, DWORD ulRes)
{
    callback = pfnCallback;
    *pidInst = 1;
    return DMLERR_NO_ERROR;
}

BOOL WINAPI DdeUninitialize(DWORD idInst)
{
    while (convs)
        DdeDisconnect(convs);
    callback = NULL;
    return TRUE;
}

UINT WINAPI DdeGetLastError(DWORD idInst)
{
    UINT e = lastError;

    lastError = DMLERR_NO_ERROR;
    return e;
}

HSZ WINAPI DdeCreateStringHandle(DWORD idInst, LPCSTR psz, int iCodePage)
{
    return (HSZ)strdup(psz);
}

BOOL WINAPI DdeFreeStringHandle(DWORD idInst, HSZ hsz)
{
    free(hsz);
    return TRUE;
}

DWORD WINAPI DdeQueryString(DWORD idInst, HSZ hsz, LPSTR psz, DWORD cchMax, int iCodePage)
{
    DWORD n = hsz ? strlen((char *)hsz) : 0;

    if (!psz)
        return n;
    n = n < cchMax ? n : cchMax - 1;
    memcpy(psz, hsz, n);
    psz[n] = 0;
    return n;
}

HCONV WINAPI DdeConnect(DWORD idInst, HSZ hszService, HSZ hszTopic, PCONVCONTEXT pCC)
{
    struct sockaddr_un a = { AF_UNIX };
    HCONV c = calloc(1, sizeof *c);

    wire_path(a.sun_path, sizeof a.sun_path, (char *)hszService);
    c->fd = socket(AF_UNIX, SOCK_STREAM, 0);
    c->next = convs;
    convs = c;
    if (connect(c->fd, (struct sockaddr *)&a, sizeof a)
            || !DdeClientTransaction(NULL, 0, c, hszTopic, 0, XTYP_CONNECT, 5000, NULL)) {
        DdeDisconnect(c);
        return fail(DMLERR_NO_CONV_ESTABLISHED);
    }
    return c;
}

BOOL WINAPI DdeDisconnect(HCONV hConv)
{
    struct conv **p;
    struct event **e, *gone;

    for (p = &convs; *p && *p != hConv; p = &(*p)->next)
        ;
    if (!*p) {
        fail(DMLERR_NO_CONV_ESTABLISHED);
        return FALSE;
    }
    *p = hConv->next;
    for (e = &head, tail = NULL; *e; )
        if ((*e)->conv == hConv) {
            gone = *e;
            *e = gone->next;
            free(gone->item);
            DdeFreeDataHandle(gone->data);
            free(gone);
        } else {
            tail = *e;
            e = &tail->next;
        }
    if (hConv->fd >= 0)
        close(hConv->fd);
    free(hConv);
    return TRUE;
}

HDDEDATA WINAPI DdeClientTransaction(LPBYTE pData, DWORD cbData, HCONV hConv, HSZ hszItem,
        UINT wFmt, UINT wType, DWORD dwTimeout, LPDWORD pdwResult)
{
    DWORD id = ++lastId;
    HDDEDATA res = NULL;
    struct timespec t;
    long long end, left;
    int r;

    if (hConv->fd < 0 || wire_send(hConv->fd, wType, id, dwTimeout == TIMEOUT_ASYNC ? WIRE_ASYNC : 0,
            (char *)hszItem, pData, cbData))
        return fail(DMLERR_SERVER_DIED);
    if (dwTimeout == TIMEOUT_ASYNC) {
        *pdwResult = id;
        return (HDDEDATA)TRUE;
    }
    clock_gettime(CLOCK_MONOTONIC, &t);
    end = t.tv_sec * 1000LL + t.tv_nsec / 1000000 + dwTimeout;
    for (;;) {
        clock_gettime(CLOCK_MONOTONIC, &t);
        if ((left = end - (t.tv_sec * 1000LL + t.tv_nsec / 1000000)) <= 0)
            return fail(wType == XTYP_REQUEST ? DMLERR_DATAACKTIMEOUT
                    : wType == XTYP_POKE ? DMLERR_POKEACKTIMEOUT
                    : wType == XTYP_EXECUTE ? DMLERR_EXECACKTIMEOUT
                    : wType == XTYP_ADVSTOP ? DMLERR_UNADVACKTIMEOUT : DMLERR_ADVACKTIMEOUT);
        if (poll(&(struct pollfd){ hConv->fd, POLLIN, 0 }, 1, left < 60000 ? left : 60000) <= 0)
            continue;
        if ((r = take(hConv, id, &res)) == 1)
            return res;
        if (r < 0)
            return fail(r == -1 ? DMLERR_NOTPROCESSED : DMLERR_SERVER_DIED);
    }
}

DWORD WINAPI DdeGetData(HDDEDATA hData, LPBYTE pDst, DWORD cbMax, DWORD cbOff)
{
    DWORD n = hData->len - cbOff;

    if (!pDst)
        return hData->len;
    n = n < cbMax ? n : cbMax;
    memcpy(pDst, hData->bytes + cbOff, n);
    return n;
}

BOOL WINAPI DdeFreeDataHandle(HDDEDATA hData)
{
    if (hData != (HDDEDATA)TRUE)
        free(hData);
    return TRUE;
}

BOOL WINAPI PeekMessage(LPMSG lpMsg, HWND hWnd, UINT wMsgFilterMin, UINT wMsgFilterMax, UINT wRemoveMsg)
{
    HCONV c;
    HDDEDATA unused;
    struct event *e;

    for (c = convs; c; c = c->next)
        if (poll(&(struct pollfd){ c->fd, POLLIN, 0 }, 1, 0) > 0)
            take(c, 0, &unused);
    if (!(e = head))
        return FALSE;
    if (!(head = e->next))
        tail = NULL;
    lpMsg->lParam = (LPARAM)e;
    return TRUE;
}

BOOL WINAPI TranslateMessage(const MSG *lpMsg)
{
    return FALSE;
}

LRESULT WINAPI DispatchMessage(const MSG *lpMsg)
{
    struct event *e = (struct event *)lpMsg->lParam;
    HDDEDATA r = callback ? callback(e->type, CF_TEXT, e->conv, NULL, e->item, e->data, e->id, 0) : NULL;

    free(e->item);
    DdeFreeDataHandle(e->data);
    free(e);
    return (LRESULT)r;
}
