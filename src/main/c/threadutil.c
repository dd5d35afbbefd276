/*
 * Native methods of zero.management.nativ.process.linuxutil.ThreadUtil: pthread mutexes and the
 * threading model of the C library.
 */
#include <pthread.h>
#include <stdint.h>
#include <stdlib.h>
#include <string.h>
#include <unistd.h>
#include "zpm.h"

JNIEXPORT jlong JNICALL
Java_zero_management_nativ_process_linuxutil_ThreadUtil_createMutex(JNIEnv *env, jclass cls)
{
    pthread_mutex_t *m = malloc(sizeof *m);

    if (m == NULL)
        return 0;
    if (pthread_mutex_init(m, NULL) != 0) {
        free(m);
        return 0;
    }
    return (jlong)(intptr_t)m;
}

JNIEXPORT void JNICALL
Java_zero_management_nativ_process_linuxutil_ThreadUtil_mutexLock(JNIEnv *env, jclass cls, jlong h)
{
    pthread_mutex_lock((pthread_mutex_t *)(intptr_t)h);
}

JNIEXPORT void JNICALL
Java_zero_management_nativ_process_linuxutil_ThreadUtil_mutexUnlock(JNIEnv *env, jclass cls, jlong h)
{
    pthread_mutex_unlock((pthread_mutex_t *)(intptr_t)h);
}

/* 0 when the mutex was acquired, else the pthread error (EBUSY when it is held). */
JNIEXPORT jint JNICALL
Java_zero_management_nativ_process_linuxutil_ThreadUtil_mutexTrylock(JNIEnv *env, jclass cls, jlong h)
{
    return pthread_mutex_trylock((pthread_mutex_t *)(intptr_t)h);
}

JNIEXPORT jint JNICALL
Java_zero_management_nativ_process_linuxutil_ThreadUtil_freeMutex(JNIEnv *env, jclass cls, jlong h)
{
    pthread_mutex_t *m = (pthread_mutex_t *)(intptr_t)h;
    int rc = pthread_mutex_destroy(m);

    free(m);
    return rc;
}

/* True when the C library threads are POSIX threads (NPTL), false for LinuxThreads. */
JNIEXPORT jboolean JNICALL
Java_zero_management_nativ_process_linuxutil_ThreadUtil_isPOSIXThreading(JNIEnv *env, jclass cls)
{
#ifdef _CS_GNU_LIBPTHREAD_VERSION
    char version[64];
    size_t n = confstr(_CS_GNU_LIBPTHREAD_VERSION, version, sizeof version);

    if (n > 0 && n <= sizeof version)
        return strncmp(version, "NPTL", 4) == 0 ? JNI_TRUE : JNI_FALSE;
#endif
    return JNI_TRUE;
}
