/*
 * Browser stand-in, native half: the JNI library that implements the native methods of the
 * applet runtime's classes, as the web browser that hosted the runtime did. The page data and the
 * fetching of URLs come from the stand-in's Java half, browser.Browser; the fetched bytes are
 * kept here as data sources that BDataIOInputStreams read, as the browser handed the runtime its
 * downloads.
 */
#include <jni.h>
#include <pthread.h>
#include <stdlib.h>
#include <string.h>
#include <sys/time.h>

/* One fetched document: its bytes so far, whether all have come, and how many streams read it. */
typedef struct {
    unsigned char *data;
    jint length, capacity;
    int done, readers;
} Source;

/* One <applet> tag: the document's URL, and the tag's attributes and parameters (Hashtables). */
enum { DOCUMENT_URL, ATTRIBUTES, PARAMETERS };
typedef jobject Tag[3];

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static pthread_cond_t grown = PTHREAD_COND_INITIALIZER;
static Source **sources;
static int sourceCount;
static Tag *tags;
static int tagCount;

static jclass browserClass, streamClass, threadClass;
static jmethodID fetchID, showStatusID, showDocumentID, cookiesID, credentialsID;
static jmethodID streamInitID, currentThreadID, isInterruptedID, getStackTraceID;
static jmethodID getClassNameID, getMethodNameID;
static jfieldID dataIOPtrID, positionID, nativeDataPtrID;

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *vm, void *reserved) {
    JNIEnv *env;
    jclass c;
    if ((*vm)->GetEnv(vm, (void **)&env, JNI_VERSION_1_8) != JNI_OK)
        return JNI_ERR;
    browserClass = (*env)->NewGlobalRef(env, (*env)->FindClass(env, "browser/Browser"));
    fetchID = (*env)->GetStaticMethodID(env, browserClass, "fetch", "(Ljava/lang/String;)I");
    showStatusID = (*env)->GetStaticMethodID(env, browserClass, "showStatus", "(Ljava/lang/String;)V");
    showDocumentID = (*env)->GetStaticMethodID(env, browserClass, "showDocument",
                                               "(Ljava/lang/String;Ljava/lang/String;)V");
    cookiesID = (*env)->GetStaticMethodID(env, browserClass, "cookies",
                                          "(Ljava/lang/String;)Ljava/lang/String;");
    credentialsID = (*env)->GetStaticMethodID(env, browserClass, "credentials",
                                              "(Ljava/lang/String;Ljava/lang/String;)Ljava/lang/String;");
    streamClass = (*env)->NewGlobalRef(env, (*env)->FindClass(env, "com/be/applet/BDataIOInputStream"));
    streamInitID = (*env)->GetMethodID(env, streamClass, "<init>", "(I)V");
    dataIOPtrID = (*env)->GetFieldID(env, streamClass, "dataIOPtr", "I");
    positionID = (*env)->GetFieldID(env, streamClass, "position", "I");
    c = (*env)->FindClass(env, "com/be/applet/BrowserInterface");
    nativeDataPtrID = (*env)->GetFieldID(env, c, "nativeDataPtr", "I");
    threadClass = (*env)->NewGlobalRef(env, (*env)->FindClass(env, "java/lang/Thread"));
    currentThreadID = (*env)->GetStaticMethodID(env, threadClass, "currentThread", "()Ljava/lang/Thread;");
    isInterruptedID = (*env)->GetMethodID(env, threadClass, "isInterrupted", "()Z");
    getStackTraceID = (*env)->GetMethodID(env, threadClass, "getStackTrace",
                                          "()[Ljava/lang/StackTraceElement;");
    c = (*env)->FindClass(env, "java/lang/StackTraceElement");
    getClassNameID = (*env)->GetMethodID(env, c, "getClassName", "()Ljava/lang/String;");
    getMethodNameID = (*env)->GetMethodID(env, c, "getMethodName", "()Ljava/lang/String;");
    return (*env)->ExceptionCheck(env) ? JNI_ERR : JNI_VERSION_1_8;
}

/* ---- the stand-in's own natives, called by browser.Browser ---- */

JNIEXPORT jint JNICALL Java_browser_Browser_newTag(JNIEnv *env, jclass cls, jstring documentURL,
                                                   jobject attributes, jobject parameters) {
    jint handle;
    pthread_mutex_lock(&lock);
    tags = realloc(tags, (tagCount + 1) * sizeof(Tag));
    tags[tagCount][DOCUMENT_URL] = (*env)->NewGlobalRef(env, documentURL);
    tags[tagCount][ATTRIBUTES] = (*env)->NewGlobalRef(env, attributes);
    tags[tagCount][PARAMETERS] = (*env)->NewGlobalRef(env, parameters);
    handle = ++tagCount;
    pthread_mutex_unlock(&lock);
    return handle;
}

JNIEXPORT jint JNICALL Java_browser_Browser_newSource(JNIEnv *env, jclass cls) {
    jint handle;
    pthread_mutex_lock(&lock);
    sources = realloc(sources, (sourceCount + 1) * sizeof(Source *));
    sources[sourceCount] = calloc(1, sizeof(Source));
    sources[sourceCount]->readers = 1;
    handle = ++sourceCount;
    pthread_mutex_unlock(&lock);
    return handle;
}

/* Appends n bytes to a source; n < 0 marks its end. */
JNIEXPORT void JNICALL Java_browser_Browser_feed(JNIEnv *env, jclass cls, jint handle,
                                                 jbyteArray bytes, jint n) {
    Source *s;
    pthread_mutex_lock(&lock);
    s = sources[handle - 1];
    if (s != NULL && n < 0) {
        s->done = 1;
    } else if (s != NULL) {
        if (s->length + n > s->capacity) {
            s->capacity = (s->length + n) * 2;
            s->data = realloc(s->data, s->capacity);
        }
        (*env)->GetByteArrayRegion(env, bytes, 0, n, (jbyte *)s->data + s->length);
        s->length += n;
    }
    pthread_cond_broadcast(&grown);
    pthread_mutex_unlock(&lock);
}

/* ---- BrowserInterface ---- */

static jobject tagPart(JNIEnv *env, jobject self, int part) {
    jobject value;
    pthread_mutex_lock(&lock);
    value = (*env)->NewLocalRef(env, tags[(*env)->GetIntField(env, self, nativeDataPtrID) - 1][part]);
    pthread_mutex_unlock(&lock);
    return value;
}

JNIEXPORT void JNICALL Java_com_be_applet_BrowserInterface_initIDs(JNIEnv *env, jclass cls) {
}

JNIEXPORT jstring JNICALL Java_com_be_applet_BrowserInterface_getBrowserName(JNIEnv *env, jclass cls) {
    return (*env)->NewStringUTF(env, "Browser stand-in");
}

JNIEXPORT jstring JNICALL Java_com_be_applet_BrowserInterface_getBrowserVendor(JNIEnv *env, jclass cls) {
    return (*env)->NewStringUTF(env, "applet runtime project");
}

JNIEXPORT jstring JNICALL Java_com_be_applet_BrowserInterface_getBrowserVersion(JNIEnv *env, jclass cls) {
    return (*env)->NewStringUTF(env, "1.0");
}

JNIEXPORT jobject JNICALL Java_com_be_applet_BrowserInterface_nativeGetAttributes(JNIEnv *env, jobject self) {
    return tagPart(env, self, ATTRIBUTES);
}

JNIEXPORT jstring JNICALL Java_com_be_applet_BrowserInterface_nativeGetDocumentURL(JNIEnv *env, jobject self) {
    return tagPart(env, self, DOCUMENT_URL);
}

JNIEXPORT jobject JNICALL Java_com_be_applet_BrowserInterface_nativeGetParameters(JNIEnv *env, jobject self) {
    return tagPart(env, self, PARAMETERS);
}

/* Fetches the URL; null when it can't be opened, else a stream over the fetched bytes. */
JNIEXPORT jobject JNICALL Java_com_be_applet_BrowserInterface_nativeOpenURL(JNIEnv *env, jclass cls, jstring url) {
    jint handle = (*env)->CallStaticIntMethod(env, browserClass, fetchID, url);
    if ((*env)->ExceptionCheck(env) || handle == 0)
        return NULL;
    return (*env)->NewObject(env, streamClass, streamInitID, handle);
}

JNIEXPORT void JNICALL Java_com_be_applet_BrowserInterface_nativeShowDocument(JNIEnv *env, jobject self,
                                                                              jstring url, jstring target) {
    (*env)->CallStaticVoidMethod(env, browserClass, showDocumentID, url, target);
}

JNIEXPORT void JNICALL Java_com_be_applet_BrowserInterface_showStatus(JNIEnv *env, jobject self, jstring status) {
    (*env)->CallStaticVoidMethod(env, browserClass, showStatusID, status);
}

/* ---- BDataIOInputStream: reads a source at the stream's position ---- */

JNIEXPORT void JNICALL Java_com_be_applet_BDataIOInputStream_initIDs(JNIEnv *env, jclass cls) {
}

static Source *sourceOf(JNIEnv *env, jobject self) {
    jint handle = (*env)->GetIntField(env, self, dataIOPtrID);
    return handle > 0 && handle <= sourceCount ? sources[handle - 1] : NULL;
}

JNIEXPORT void JNICALL Java_com_be_applet_BDataIOInputStream_addDataIOReference(JNIEnv *env, jobject self) {
    Source *s;
    pthread_mutex_lock(&lock);
    if ((s = sourceOf(env, self)) != NULL)
        s->readers++;
    pthread_mutex_unlock(&lock);
}

/* Releases this reader; the bytes go with the last one. A closed stream reads nothing. */
JNIEXPORT void JNICALL Java_com_be_applet_BDataIOInputStream_close(JNIEnv *env, jobject self) {
    Source *s;
    pthread_mutex_lock(&lock);
    if ((s = sourceOf(env, self)) != NULL && --s->readers == 0) {
        sources[(*env)->GetIntField(env, self, dataIOPtrID) - 1] = NULL;
        free(s->data);
        free(s);
    }
    (*env)->SetIntField(env, self, dataIOPtrID, 0);
    pthread_mutex_unlock(&lock);
}

/*
 * Waits, with the lock held, until the source has bytes at the stream's position or has ended.
 * Gives the number of bytes there, -1 at the end, -2 when the thread is interrupted meanwhile.
 */
static jint waitForBytes(JNIEnv *env, jobject self, Source **s) {
    jint position = (*env)->GetIntField(env, self, positionID);
    jobject thread = (*env)->CallStaticObjectMethod(env, threadClass, currentThreadID);
    while ((*s = sourceOf(env, self)) != NULL && position >= (*s)->length && !(*s)->done) {
        struct timeval now;
        struct timespec until;
        if ((*env)->CallBooleanMethod(env, thread, isInterruptedID))
            return -2;
        gettimeofday(&now, NULL);
        until.tv_sec = now.tv_sec + (now.tv_usec >= 900000);
        until.tv_nsec = ((now.tv_usec + 100000) % 1000000) * 1000;
        pthread_cond_timedwait(&grown, &lock, &until);
    }
    return *s == NULL || position >= (*s)->length ? -1 : (*s)->length - position;
}

JNIEXPORT jint JNICALL Java_com_be_applet_BDataIOInputStream_read__(JNIEnv *env, jobject self) {
    Source *s;
    jint n, b = -1;
    pthread_mutex_lock(&lock);
    while ((n = waitForBytes(env, self, &s)) == -2)
        ;
    if (n > 0) {
        jint position = (*env)->GetIntField(env, self, positionID);
        b = s->data[position];
        (*env)->SetIntField(env, self, positionID, position + 1);
    }
    pthread_mutex_unlock(&lock);
    return b;
}

/* Reads what has come, up to len bytes; 0 when the thread is interrupted while it waits. */
JNIEXPORT jint JNICALL Java_com_be_applet_BDataIOInputStream_read___3BII(JNIEnv *env, jobject self,
                                                                        jbyteArray b, jint start, jint len) {
    Source *s;
    jint n;
    if (len == 0)
        return 0;
    pthread_mutex_lock(&lock);
    n = waitForBytes(env, self, &s);
    if (n == -2) {
        n = 0;
    } else if (n > 0) {
        jint position = (*env)->GetIntField(env, self, positionID);
        if (n > len)
            n = len;
        (*env)->SetByteArrayRegion(env, b, start, n, (jbyte *)s->data + position);
        (*env)->SetIntField(env, self, positionID, position + n);
    }
    pthread_mutex_unlock(&lock);
    return n;
}

/* ---- the rest of the runtime's natives ---- */

JNIEXPORT void JNICALL Java_com_be_applet_BeAppletContext_initIDs(JNIEnv *env, jclass cls) {
}

/* Whether Thread.suspend is on the calling thread's stack. */
JNIEXPORT jboolean JNICALL Java_com_be_applet_BeAppletSecurity_calledFromSuspend(JNIEnv *env, jobject self) {
    jobject thread = (*env)->CallStaticObjectMethod(env, threadClass, currentThreadID);
    jobjectArray frames = (*env)->CallObjectMethod(env, thread, getStackTraceID);
    jsize i, n = (*env)->GetArrayLength(env, frames);
    jboolean found = JNI_FALSE;
    for (i = 0; i < n && !found; i++) {
        jobject frame = (*env)->GetObjectArrayElement(env, frames, i);
        jstring cn = (*env)->CallObjectMethod(env, frame, getClassNameID);
        jstring mn = (*env)->CallObjectMethod(env, frame, getMethodNameID);
        const char *c = (*env)->GetStringUTFChars(env, cn, NULL);
        const char *m = (*env)->GetStringUTFChars(env, mn, NULL);
        found = strcmp(c, "java.lang.Thread") == 0 && strcmp(m, "suspend") == 0;
        (*env)->ReleaseStringUTFChars(env, cn, c);
        (*env)->ReleaseStringUTFChars(env, mn, m);
        (*env)->DeleteLocalRef(env, frame);
        (*env)->DeleteLocalRef(env, cn);
        (*env)->DeleteLocalRef(env, mn);
    }
    return found;
}

JNIEXPORT jstring JNICALL Java_com_be_applet_http_BeHttpAuthenticator_getAuthorizationString(JNIEnv *env, jobject self,
                                                                                           jstring server, jstring realm) {
    return (*env)->CallStaticObjectMethod(env, browserClass, credentialsID, server, realm);
}

JNIEXPORT jstring JNICALL Java_com_be_applet_http_BeHttpURLConnection_getCookieString(JNIEnv *env, jobject self,
                                                                                    jstring url) {
    return (*env)->CallStaticObjectMethod(env, browserClass, cookiesID, url);
}
