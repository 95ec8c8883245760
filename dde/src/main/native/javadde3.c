/*
 * javadde3: the native methods of com.pelrenex.dde.DDEThread, on Windows' DDEML. Every one of
 * them, and so every call of the DDE callback, runs on the DDE thread.
 */
#include <stdio.h>
#include <string.h>
#include <windows.h>
#include <ddeml.h>
#include <jni.h>

#define MAP_PUT "(Ljava/lang/Object;Ljava/lang/Object;)Ljava/lang/Object;"
#define MAP_GET "(Ljava/lang/Object;)Ljava/lang/Object;"

static DWORD idInst;
static JNIEnv *threadEnv;
static jobject thread;

static void throwDDEException(JNIEnv *env, const char *message)
{
    jclass c = (*env)->FindClass(env, "com/pelrenex/dde/DDEException");
    jmethodID init = (*env)->GetMethodID(env, c, "<init>", "(Ljava/lang/String;I)V");

    (*env)->Throw(env, (jthrowable)(*env)->NewObject(env, c, init, (*env)->NewStringUTF(env, message),
            (jint)DdeGetLastError(idInst)));
}

/* Calls method of the DDEThread's map field with key id, boxed as Long, and value for a put. */
static jobject callMap(JNIEnv *env, const char *field, const char *method, const char *sig, jlong id, jobject value)
{
    jclass longClass = (*env)->FindClass(env, "java/lang/Long");
    jobject key = (*env)->CallStaticObjectMethod(env, longClass,
            (*env)->GetStaticMethodID(env, longClass, "valueOf", "(J)Ljava/lang/Long;"), id);
    jobject map = (*env)->GetObjectField(env, thread,
            (*env)->GetFieldID(env, (*env)->GetObjectClass(env, thread), field, "Ljava/util/Map;"));

    return (*env)->CallObjectMethod(env, map,
            (*env)->GetMethodID(env, (*env)->FindClass(env, "java/util/Map"), method, sig), key, value);
}

static jbyteArray bytesOf(JNIEnv *env, HDDEDATA data)
{
    DWORD n = DdeGetData(data, NULL, 0, 0);
    jbyteArray a = (*env)->NewByteArray(env, n);
    jbyte *b = (*env)->GetByteArrayElements(env, a, NULL);

    DdeGetData(data, (LPBYTE)b, n, 0);
    (*env)->ReleaseByteArrayElements(env, a, b, 0);
    return a;
}

/*
 * Runs one transaction of type on the conversation id, on item (NULL for an execute) with data.
 * An asynchronous one (timeout TIMEOUT_ASYNC) puts its DDE transaction id into transactionIds,
 * mapped to tid. A failure throws DDEException and gives NULL.
 */
static HDDEDATA transact(JNIEnv *env, jlong id, jstring item, LPBYTE data, DWORD len, UINT type,
        DWORD timeout, jstring tid)
{
    const char *s = item ? (*env)->GetStringUTFChars(env, item, NULL) : NULL;
    HSZ hszItem = s ? DdeCreateStringHandle(idInst, s, CP_WINANSI) : NULL;
    DWORD result = 0;
    HDDEDATA h = DdeClientTransaction(data, len, (HCONV)(intptr_t)id, hszItem, CF_TEXT, type, timeout, &result);

    if (s) {
        DdeFreeStringHandle(idInst, hszItem);
        (*env)->ReleaseStringUTFChars(env, item, s);
    }
    if (!h)
        throwDDEException(env, "DDE transaction failed");
    else if (timeout == TIMEOUT_ASYNC)
        callMap(env, "transactionIds", "put", MAP_PUT, result, tid);
    return h;
}

static void pokeBytes(JNIEnv *env, jlong id, jstring item, jbyteArray value, DWORD timeout, jstring tid)
{
    jbyte *b = (*env)->GetByteArrayElements(env, value, NULL);

    transact(env, id, item, (LPBYTE)b, (*env)->GetArrayLength(env, value), XTYP_POKE, timeout, tid);
    (*env)->ReleaseByteArrayElements(env, value, b, JNI_ABORT);
}

static void executeCommand(JNIEnv *env, jlong id, jstring cmd, DWORD timeout, jstring tid)
{
    const char *s = (*env)->GetStringUTFChars(env, cmd, NULL);

    transact(env, id, NULL, (LPBYTE)s, strlen(s) + 1, XTYP_EXECUTE, timeout, tid);
    (*env)->ReleaseStringUTFChars(env, cmd, s);
}

static void fire(JNIEnv *env, const char *method, const char *eventClass, jobject event)
{
    char sig[64];

    snprintf(sig, sizeof sig, "(L%s;)V", eventClass);
    (*env)->CallVoidMethod(env, thread,
            (*env)->GetMethodID(env, (*env)->GetObjectClass(env, thread), method, sig), event);
}

static HDDEDATA CALLBACK ddeCallback(UINT type, UINT fmt, HCONV hConv, HSZ hsz1, HSZ hsz2,
        HDDEDATA data, ULONG_PTR data1, ULONG_PTR data2)
{
    JNIEnv *env = threadEnv;
    HDDEDATA res = NULL;
    jobject conversation, event;
    jclass c;
    char item[256];

    if (type != XTYP_ADVDATA && type != XTYP_XACT_COMPLETE && type != XTYP_DISCONNECT)
        return NULL;
    (*env)->PushLocalFrame(env, 16);
    conversation = callMap(env, "conversationIds", "get", MAP_GET, (jlong)(intptr_t)hConv, NULL);
    if (conversation && type == XTYP_ADVDATA) {
        DdeQueryString(idInst, hsz2, item, sizeof item, CP_WINANSI);
        c = (*env)->FindClass(env, "com/pelrenex/dde/ItemChangedEvent");
        event = (*env)->NewObject(env, c, (*env)->GetMethodID(env, c, "<init>",
                "(Lcom/pelrenex/dde/Conversation;Ljava/lang/String;[B)V"),
                conversation, (*env)->NewStringUTF(env, item), bytesOf(env, data));
        fire(env, "fireItemChangedEvent", "com/pelrenex/dde/ItemChangedEvent", event);
        res = (HDDEDATA)DDE_FACK;
    } else if (conversation && type == XTYP_XACT_COMPLETE) {
        c = (*env)->FindClass(env, "com/pelrenex/dde/AsyncCompletedEvent");
        event = (*env)->NewObject(env, c, (*env)->GetMethodID(env, c, "<init>",
                "(Lcom/pelrenex/dde/Conversation;Ljava/lang/String;Z)V"), conversation,
                callMap(env, "transactionIds", "remove", MAP_GET, (jlong)data1, NULL), data != NULL);
        if (data && data != (HDDEDATA)TRUE)
            (*env)->CallVoidMethod(env, event, (*env)->GetMethodID(env, c, "setTransactionResult", "([B)V"),
                    bytesOf(env, data));
        fire(env, "fireAsyncCompletedEvent", "com/pelrenex/dde/AsyncCompletedEvent", event);
    } else if (conversation) {
        c = (*env)->FindClass(env, "com/pelrenex/dde/DDEEvent");
        event = (*env)->NewObject(env, c, (*env)->GetMethodID(env, c, "<init>",
                "(Lcom/pelrenex/dde/Conversation;)V"), conversation);
        fire(env, "fireDisconnectEvent", "com/pelrenex/dde/DDEEvent", event);
    }
    (*env)->PopLocalFrame(env, NULL);
    return res;
}

JNIEXPORT void JNICALL Java_com_pelrenex_dde_DDEThread_initialize(JNIEnv *env, jobject obj)
{
    threadEnv = env;
    thread = (*env)->NewGlobalRef(env, obj);
    DdeInitialize(&idInst, ddeCallback, APPCLASS_STANDARD | APPCMD_CLIENTONLY, 0);
}

JNIEXPORT void JNICALL Java_com_pelrenex_dde_DDEThread_deinitialize(JNIEnv *env, jobject obj)
{
    DdeUninitialize(idInst);
    (*env)->DeleteGlobalRef(env, thread);
    thread = NULL;
}

JNIEXPORT jlong JNICALL Java_com_pelrenex_dde_DDEThread_connect(JNIEnv *env, jobject obj, jstring service, jstring topic)
{
    const char *s = (*env)->GetStringUTFChars(env, service, NULL);
    const char *t = (*env)->GetStringUTFChars(env, topic, NULL);
    HSZ hszService = DdeCreateStringHandle(idInst, s, CP_WINANSI);
    HSZ hszTopic = DdeCreateStringHandle(idInst, t, CP_WINANSI);
    HCONV hConv = DdeConnect(idInst, hszService, hszTopic, NULL);

    DdeFreeStringHandle(idInst, hszService);
    DdeFreeStringHandle(idInst, hszTopic);
    (*env)->ReleaseStringUTFChars(env, service, s);
    (*env)->ReleaseStringUTFChars(env, topic, t);
    if (!hConv)
        throwDDEException(env, "Unable to connect");
    return (jlong)(intptr_t)hConv;
}

JNIEXPORT void JNICALL Java_com_pelrenex_dde_DDEThread_disconnect(JNIEnv *env, jobject obj, jlong id)
{
    if (!DdeDisconnect((HCONV)(intptr_t)id))
        throwDDEException(env, "Unable to disconnect");
}

JNIEXPORT jbyteArray JNICALL Java_com_pelrenex_dde_DDEThread_request(JNIEnv *env, jobject obj, jlong id, jstring item, jint timeout)
{
    HDDEDATA h = transact(env, id, item, NULL, 0, XTYP_REQUEST, timeout, NULL);
    jbyteArray a;

    if (!h)
        return NULL;
    a = bytesOf(env, h);
    DdeFreeDataHandle(h);
    return a;
}

JNIEXPORT void JNICALL Java_com_pelrenex_dde_DDEThread_requestAsync(JNIEnv *env, jobject obj, jlong id, jstring item, jstring tid)
{
    transact(env, id, item, NULL, 0, XTYP_REQUEST, TIMEOUT_ASYNC, tid);
}

JNIEXPORT void JNICALL Java_com_pelrenex_dde_DDEThread_poke(JNIEnv *env, jobject obj, jlong id, jstring item, jbyteArray value, jint timeout)
{
    pokeBytes(env, id, item, value, timeout, NULL);
}

JNIEXPORT void JNICALL Java_com_pelrenex_dde_DDEThread_pokeAsync(JNIEnv *env, jobject obj, jlong id, jstring item, jbyteArray value, jstring tid)
{
    pokeBytes(env, id, item, value, TIMEOUT_ASYNC, tid);
}

JNIEXPORT void JNICALL Java_com_pelrenex_dde_DDEThread_execute(JNIEnv *env, jobject obj, jlong id, jstring cmd, jint timeout)
{
    executeCommand(env, id, cmd, timeout, NULL);
}

JNIEXPORT void JNICALL Java_com_pelrenex_dde_DDEThread_executeAsync(JNIEnv *env, jobject obj, jlong id, jstring cmd, jstring tid)
{
    executeCommand(env, id, cmd, TIMEOUT_ASYNC, tid);
}

JNIEXPORT void JNICALL Java_com_pelrenex_dde_DDEThread_startAdvice(JNIEnv *env, jobject obj, jlong id, jstring item, jint timeout)
{
    transact(env, id, item, NULL, 0, XTYP_ADVSTART, timeout, NULL);
}

JNIEXPORT void JNICALL Java_com_pelrenex_dde_DDEThread_stopAdvice(JNIEnv *env, jobject obj, jlong id, jstring item, jint timeout)
{
    transact(env, id, item, NULL, 0, XTYP_ADVSTOP, timeout, NULL);
}

JNIEXPORT jint JNICALL Java_com_pelrenex_dde_DDEThread_processThreadMessages(JNIEnv *env, jobject obj)
{
    MSG msg;
    jint n = 0;

    threadEnv = env;
    while (PeekMessage(&msg, NULL, 0, 0, PM_REMOVE)) {
        TranslateMessage(&msg);
        DispatchMessage(&msg);
        n++;
    }
    return n;
}
