/*
 * Stand-in for Windows' windows.h, which Linux lacks: only the types and the message
 * functions that javadde3.c uses. The messages are the stand-in DDEML's (see ddeml.c).
 */
#ifndef STUB_WINDOWS_H
#define STUB_WINDOWS_H

#include <stddef.h>
#include <stdint.h>

#define WINAPI
#define CALLBACK
#define TRUE 1
#define FALSE 0
#define PM_REMOVE 0x0001

typedef int BOOL;
typedef unsigned char BYTE, *LPBYTE;
typedef uint32_t DWORD, *LPDWORD;
typedef unsigned int UINT;
typedef uintptr_t ULONG_PTR, WPARAM;
typedef intptr_t LPARAM, LRESULT;
typedef const char *LPCSTR;
typedef char *LPSTR;
typedef void *HWND;

typedef struct tagMSG {
    HWND hwnd;
    UINT message;
    WPARAM wParam;
    LPARAM lParam;
} MSG, *LPMSG;

BOOL WINAPI PeekMessage(LPMSG lpMsg, HWND hWnd, UINT wMsgFilterMin, UINT wMsgFilterMax, UINT wRemoveMsg);
BOOL WINAPI TranslateMessage(const MSG *lpMsg);
LRESULT WINAPI DispatchMessage(const MSG *lpMsg);

#endif
