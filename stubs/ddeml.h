/*
 * Stand-in for Windows' ddeml.h, which Linux lacks: the types, constants (with Windows' values)
 * and client functions of DDEML that javadde3.c uses, implemented by ddeml.c.
 */
#ifndef STUB_DDEML_H
#define STUB_DDEML_H

#include <windows.h>

typedef struct conv *HCONV;
typedef struct hsz *HSZ;
typedef struct data *HDDEDATA;
typedef struct tagCONVCONTEXT *PCONVCONTEXT;
typedef HDDEDATA CALLBACK FNCALLBACK(UINT wType, UINT wFmt, HCONV hConv, HSZ hsz1, HSZ hsz2,
        HDDEDATA hData, ULONG_PTR dwData1, ULONG_PTR dwData2);
typedef FNCALLBACK *PFNCALLBACK;

#define CF_TEXT 1
#define CP_WINANSI 1004
#define APPCLASS_STANDARD 0x00000000
#define APPCMD_CLIENTONLY 0x00000010
#define TIMEOUT_ASYNC 0xFFFFFFFF
#define DDE_FACK 0x8000

#define XTYP_ADVDATA 0x4010
#define XTYP_ADVSTART 0x1030
#define XTYP_ADVSTOP 0x8040
#define XTYP_EXECUTE 0x4050
#define XTYP_CONNECT 0x1062
#define XTYP_XACT_COMPLETE 0x8080
#define XTYP_POKE 0x4090
#define XTYP_REQUEST 0x20B0
#define XTYP_DISCONNECT 0x80C2

#define DMLERR_NO_ERROR 0
#define DMLERR_ADVACKTIMEOUT 0x4000
#define DMLERR_DATAACKTIMEOUT 0x4002
#define DMLERR_EXECACKTIMEOUT 0x4005
#define DMLERR_NOTPROCESSED 0x4009
#define DMLERR_NO_CONV_ESTABLISHED 0x400a
#define DMLERR_POKEACKTIMEOUT 0x400b
#define DMLERR_SERVER_DIED 0x400e
#define DMLERR_UNADVACKTIMEOUT 0x4010

UINT WINAPI DdeInitialize(LPDWORD pidInst, PFNCALLBACK pfnCallback, DWORD afCmd, DWORD ulRes);
BOOL WINAPI DdeUninitialize(DWORD idInst);
UINT WINAPI DdeGetLastError(DWORD idInst);
HSZ WINAPI DdeCreateStringHandle(DWORD idInst, LPCSTR psz, int iCodePage);
BOOL WINAPI DdeFreeStringHandle(DWORD idInst, HSZ hsz);
DWORD WINAPI DdeQueryString(DWORD idInst, HSZ hsz, LPSTR psz, DWORD cchMax, int iCodePage);
HCONV WINAPI DdeConnect(DWORD idInst, HSZ hszService, HSZ hszTopic, PCONVCONTEXT pCC);
BOOL WINAPI DdeDisconnect(HCONV hConv);
HDDEDATA WINAPI DdeClientTransaction(LPBYTE pData, DWORD cbData, HCONV hConv, HSZ hszItem,
        UINT wFmt, UINT wType, DWORD dwTimeout, LPDWORD pdwResult);
DWORD WINAPI DdeGetData(HDDEDATA hData, LPBYTE pDst, DWORD cbMax, DWORD cbOff);
BOOL WINAPI DdeFreeDataHandle(HDDEDATA hData);

#endif
