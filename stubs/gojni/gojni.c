/*
 * Stand-in for the Go MASQUE core that gomobile binds as the native library "gojni" (melvotor.Melvotor and
 * melvotor.CoreSession). It does the core's job over plain UDP instead of QUIC/HTTP3 CONNECT-IP, and holds only
 * the natives that the project calls. The Maven build compiles it with gcc.
 *
 * Wire format, shared with stubs/host/app/mitenix/secure/host/MasqueServerStandIn.java; one UDP datagram each:
 *   client -> server   "CONNECT-IP <path>"             asks for a tunnel address
 *   server -> client   "ADDRESS_ASSIGN <a.b.c.d>/32"   the address assigned to this client socket
 *   both ways          0x00 <IP packet>                an HTTP Datagram with context id 0
 * Anything else is dropped.
 */
#include <errno.h>
#include <fcntl.h>
#include <jni.h>
#include <netdb.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/socket.h>
#include <sys/stat.h>
#include <unistd.h>

#define MAX_SESSIONS 256
#define MAX_DATAGRAM 65536
#define ASSIGN_PREFIX "ADDRESS_ASSIGN "

typedef struct {
    int refnum;          /* 0: the slot is free */
    int stopped;         /* stopSession ran: the slot may be reused */
    int fd;              /* -1: no socket */
    int started;
    char assigned[32];   /* "" until the server's assignment arrives */
    char stage[64];
    char error[256];
    char path[256];
    char capture[4096];  /* capture file, "" while diagnostics are off */
    long sent, received, dropped;
} session_t;

static session_t sessions[MAX_SESSIONS];
static int next_refnum = 1;
static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static unsigned char buffer[MAX_DATAGRAM + 1];

static session_t *find(JNIEnv *env, jobject self) {
    jfieldID field = (*env)->GetFieldID(env, (*env)->GetObjectClass(env, self), "refnum", "I");
    int refnum = (*env)->GetIntField(env, self, field);
    for (int i = 0; i < MAX_SESSIONS; i++) {
        if (sessions[i].refnum == refnum) return &sessions[i];
    }
    return NULL;
}

static void set_error(session_t *s, const char *stage, const char *what, int err) {
    if (stage) snprintf(s->stage, sizeof s->stage, "%s", stage);
    snprintf(s->error, sizeof s->error, "%s: %s", what, strerror(err));
}

static void throw_exception(JNIEnv *env, const char *message) {
    (*env)->ThrowNew(env, (*env)->FindClass(env, "java/lang/Exception"), message);
}

static void capture(session_t *s, const char *direction, long size) {
    if (!s->capture[0]) return;
    FILE *file = fopen(s->capture, "a");
    if (!file) return;
    fprintf(file, "%s %ld\n", direction, size);
    fclose(file);
}

/* Reads the server's control messages until the assignment arrives; data that comes before it is dropped. */
static void read_assignment(session_t *s) {
    while (!s->assigned[0]) {
        ssize_t n = recv(s->fd, buffer, MAX_DATAGRAM, MSG_DONTWAIT);
        if (n < 0) {
            if (errno != EAGAIN && errno != EWOULDBLOCK) set_error(s, "connect_ip_receive_failed", "recv", errno);
            return;
        }
        buffer[n] = 0;
        size_t prefix = strlen(ASSIGN_PREFIX);
        if ((size_t) n > prefix && memcmp(buffer, ASSIGN_PREFIX, prefix) == 0 && (size_t) n - prefix < sizeof s->assigned) {
            memcpy(s->assigned, buffer + prefix, n - prefix + 1);
            snprintf(s->stage, sizeof s->stage, "data_plane_ready");
        } else {
            s->dropped++;
        }
    }
}

/*
 * Moves the waiting context-0 datagrams into out as [2-byte big-endian length][packet] while both limits allow;
 * other datagrams are dropped. Returns the bytes written.
 */
static long drain(session_t *s, unsigned char *out, long max_packets, long max_bytes, int framed) {
    long used = 0;
    for (long count = 0; count < max_packets;) {
        unsigned char first;
        ssize_t n = recv(s->fd, &first, 1, MSG_DONTWAIT | MSG_PEEK | MSG_TRUNC);
        if (n < 0) break;
        long payload = n - 1;
        int data = n >= 2 && first == 0 && payload <= 0xFFFF;
        if (data && used + (framed ? 2 : 0) + payload > max_bytes) break;
        n = recv(s->fd, buffer, MAX_DATAGRAM, MSG_DONTWAIT);
        if (n < 0) break;
        if (!data) {
            s->dropped++;
            continue;
        }
        if (framed) {
            out[used++] = (unsigned char) (payload >> 8);
            out[used++] = (unsigned char) payload;
        }
        memcpy(out + used, buffer + 1, payload);
        used += payload;
        count++;
        s->received++;
        capture(s, "received", payload);
    }
    return used;
}

static jbyteArray to_array(JNIEnv *env, const unsigned char *data, long size) {
    if (size <= 0) return NULL;
    jbyteArray array = (*env)->NewByteArray(env, (jsize) size);
    (*env)->SetByteArrayRegion(env, array, 0, (jsize) size, (const jbyte *) data);
    return array;
}

JNIEXPORT void JNICALL Java_melvotor_Melvotor__1init(JNIEnv *env, jclass cls) {
    (void) env;
    (void) cls;
}

JNIEXPORT jobject JNICALL Java_melvotor_Melvotor_newCoreSession(JNIEnv *env, jclass cls) {
    (void) cls;
    int refnum = 0;
    pthread_mutex_lock(&lock);
    for (int i = 0; i < MAX_SESSIONS; i++) {
        session_t *s = &sessions[i];
        if (s->refnum == 0 || s->stopped) {
            memset(s, 0, sizeof *s);
            s->fd = -1;
            s->refnum = refnum = next_refnum++;
            snprintf(s->stage, sizeof s->stage, "created");
            break;
        }
    }
    pthread_mutex_unlock(&lock);
    if (!refnum) return NULL;
    jclass session_class = (*env)->FindClass(env, "melvotor/CoreSession");
    jmethodID constructor = (*env)->GetMethodID(env, session_class, "<init>", "(I)V");
    return (*env)->NewObject(env, session_class, constructor, refnum);
}

JNIEXPORT void JNICALL Java_melvotor_CoreSession_configureDiagnostics(JNIEnv *env, jobject self, jstring directory) {
    const char *dir = (*env)->GetStringUTFChars(env, directory, NULL);
    char path[sizeof sessions[0].capture - 32];
    snprintf(path, sizeof path, "%s", dir);
    (*env)->ReleaseStringUTFChars(env, directory, dir);
    for (char *p = path + 1;; p++) {
        if (*p != '/' && *p) continue;
        char end = *p;
        *p = 0;
        if (mkdir(path, 0700) != 0 && errno != EEXIST) {
            char message[sizeof path + 64];
            snprintf(message, sizeof message, "mkdir %s: %s", path, strerror(errno));
            throw_exception(env, message);
            return;
        }
        *p = end;
        if (!end) break;
    }
    pthread_mutex_lock(&lock);
    session_t *s = find(env, self);
    if (s) snprintf(s->capture, sizeof s->capture, "%s/core_capture.log", path);
    pthread_mutex_unlock(&lock);
}

/* Called as prepareSocket(server host, server port, CONNECT-IP path, MTU); returns the socket's fd or -1. */
JNIEXPORT jlong JNICALL Java_melvotor_CoreSession_prepareSocket(
        JNIEnv *env, jobject self, jstring host, jlong port, jstring path, jlong mtu) {
    (void) mtu;
    const char *host_chars = (*env)->GetStringUTFChars(env, host, NULL);
    char service[16];
    snprintf(service, sizeof service, "%ld", (long) port);
    struct addrinfo hints = {.ai_family = AF_UNSPEC, .ai_socktype = SOCK_DGRAM}, *found = NULL;
    int resolved = getaddrinfo(host_chars, service, &hints, &found);
    (*env)->ReleaseStringUTFChars(env, host, host_chars);

    pthread_mutex_lock(&lock);
    session_t *s = find(env, self);
    int fd = -1;
    if (!s) {
        if (found) freeaddrinfo(found);
        pthread_mutex_unlock(&lock);
        return -1;
    }
    if (s->fd >= 0) close(s->fd);
    s->fd = -1;
    if (resolved != 0) {
        snprintf(s->stage, sizeof s->stage, "prepare_socket_resolve_failed");
        snprintf(s->error, sizeof s->error, "getaddrinfo: %s", gai_strerror(resolved));
    } else if ((fd = socket(found->ai_family, SOCK_DGRAM, 0)) < 0) {
        set_error(s, "prepare_socket_failed", "socket", errno);
    } else if (connect(fd, found->ai_addr, found->ai_addrlen) != 0) {
        set_error(s, "prepare_socket_connect_failed", "connect", errno);
        close(fd);
        fd = -1;
    } else {
        fcntl(fd, F_SETFL, fcntl(fd, F_GETFL) | O_NONBLOCK);
        const char *path_chars = (*env)->GetStringUTFChars(env, path, NULL);
        snprintf(s->path, sizeof s->path, "%s", path_chars);
        (*env)->ReleaseStringUTFChars(env, path, path_chars);
        snprintf(s->stage, sizeof s->stage, "socket_prepared");
        s->fd = fd;
    }
    if (found) freeaddrinfo(found);
    pthread_mutex_unlock(&lock);
    return fd;
}

JNIEXPORT void JNICALL Java_melvotor_CoreSession_startPreparedSession(JNIEnv *env, jobject self) {
    char message[300] = "";
    pthread_mutex_lock(&lock);
    session_t *s = find(env, self);
    if (!s || s->fd < 0) {
        snprintf(message, sizeof message, "no prepared socket");
    } else {
        char request[300];
        int size = snprintf(request, sizeof request, "CONNECT-IP %s", s->path);
        if (send(s->fd, request, size, 0) < 0) {
            set_error(s, "connect_ip_request_failed", "send", errno);
            snprintf(message, sizeof message, "%s", s->error);
        } else {
            s->started = 1;
            snprintf(s->stage, sizeof s->stage, "connect_ip_requested");
        }
    }
    pthread_mutex_unlock(&lock);
    if (message[0]) throw_exception(env, message);
}

JNIEXPORT void JNICALL Java_melvotor_CoreSession_stopSession(JNIEnv *env, jobject self) {
    pthread_mutex_lock(&lock);
    session_t *s = find(env, self);
    if (s) {
        if (s->fd >= 0) close(s->fd);
        s->fd = -1;
        s->started = 0;
        s->stopped = 1;
        s->assigned[0] = 0;
        snprintf(s->stage, sizeof s->stage, "stopped");
    }
    pthread_mutex_unlock(&lock);
}

JNIEXPORT jboolean JNICALL Java_melvotor_CoreSession_isDataPlaneReady(JNIEnv *env, jobject self) {
    pthread_mutex_lock(&lock);
    session_t *s = find(env, self);
    if (s && s->started) read_assignment(s);
    jboolean ready = s && s->started && s->assigned[0];
    pthread_mutex_unlock(&lock);
    return ready;
}

/* The assigned prefix ("" before it arrives or once stopped), or else the last error. */
static jstring session_text(JNIEnv *env, jobject self, int assigned) {
    char text[256] = "";
    pthread_mutex_lock(&lock);
    session_t *s = find(env, self);
    if (s && (s->started || !assigned)) snprintf(text, sizeof text, "%s", assigned ? s->assigned : s->error);
    pthread_mutex_unlock(&lock);
    return (*env)->NewStringUTF(env, text);
}

JNIEXPORT jstring JNICALL Java_melvotor_CoreSession_assignedIPv4(JNIEnv *env, jobject self) {
    return session_text(env, self, 1);
}

JNIEXPORT jboolean JNICALL Java_melvotor_CoreSession_writePacketSized(
        JNIEnv *env, jobject self, jbyteArray packet, jlong size) {
    jsize length = (*env)->GetArrayLength(env, packet);
    jboolean sent = JNI_FALSE;
    pthread_mutex_lock(&lock);
    session_t *s = find(env, self);
    if (!s) {
        pthread_mutex_unlock(&lock);
        return JNI_FALSE;
    }
    if (!s->started || !s->assigned[0]) {
        snprintf(s->error, sizeof s->error, "data plane not ready");
    } else if (size < 1 || size > length || size > MAX_DATAGRAM - 1) {
        snprintf(s->error, sizeof s->error, "packet size %ld out of range 1..%d", (long) size, (int) length);
    } else {
        buffer[0] = 0;
        (*env)->GetByteArrayRegion(env, packet, 0, (jsize) size, (jbyte *) buffer + 1);
        if (send(s->fd, buffer, size + 1, 0) < 0) {
            set_error(s, NULL, "send", errno);
        } else {
            s->sent++;
            capture(s, "sent", (long) size);
            sent = JNI_TRUE;
        }
    }
    pthread_mutex_unlock(&lock);
    return sent;
}

JNIEXPORT jstring JNICALL Java_melvotor_CoreSession_lastError(JNIEnv *env, jobject self) {
    return session_text(env, self, 0);
}

static jbyteArray read_packets(JNIEnv *env, jobject self, long max_packets, long max_bytes, int framed) {
    static unsigned char out[MAX_DATAGRAM * 4];
    if (max_bytes > (long) sizeof out) max_bytes = sizeof out;
    jbyteArray result = NULL;
    pthread_mutex_lock(&lock);
    session_t *s = find(env, self);
    if (s && s->started && s->assigned[0]) result = to_array(env, out, drain(s, out, max_packets, max_bytes, framed));
    pthread_mutex_unlock(&lock);
    return result;
}

JNIEXPORT jbyteArray JNICALL Java_melvotor_CoreSession_readPacket(JNIEnv *env, jobject self) {
    return read_packets(env, self, 1, MAX_DATAGRAM, 0);
}

/* Called as drainPackets(max packets, max bytes). */
JNIEXPORT jbyteArray JNICALL Java_melvotor_CoreSession_drainPackets(
        JNIEnv *env, jobject self, jlong max_packets, jlong max_bytes) {
    return read_packets(env, self, (long) max_packets, (long) max_bytes, 1);
}

JNIEXPORT jstring JNICALL Java_melvotor_CoreSession_readDiagnostics(JNIEnv *env, jobject self) {
    char text[512] = "stage=unknown_session";
    pthread_mutex_lock(&lock);
    session_t *s = find(env, self);
    if (s) {
        snprintf(text, sizeof text, "stage=%s assigned=%s sent=%ld received=%ld dropped=%ld error=%s",
                 s->stage, s->assigned, s->sent, s->received, s->dropped, s->error);
    }
    pthread_mutex_unlock(&lock);
    return (*env)->NewStringUTF(env, text);
}
