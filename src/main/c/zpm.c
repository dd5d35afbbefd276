/*
 * Helpers shared by the native parts of zero.management.nativ.process.
 */
#include <stdio.h>
#include <string.h>
#include "zpm.h"

void zpm_throw(JNIEnv *env, const char *exceptionName, const char *message)
{
    char className[256];
    jclass cls;

    snprintf(className, sizeof className, "%s%s", ZPM_EXC, exceptionName);
    cls = (*env)->FindClass(env, className);
    if (cls == NULL)
        return; /* FindClass left a NoClassDefFoundError pending */
    (*env)->ThrowNew(env, cls, message);
    (*env)->DeleteLocalRef(env, cls);
}

void zpm_throw_errno(JNIEnv *env, const char *exceptionName, const char *what, int err)
{
    char message[1024];

    snprintf(message, sizeof message, "%s: %s", what, strerror(err));
    zpm_throw(env, exceptionName, message);
}

jstring zpm_new_string(JNIEnv *env, const char *s)
{
    jsize len;
    jbyteArray bytes;
    jclass stringClass;
    jmethodID ctor;
    jstring result;

    if (s == NULL)
        return NULL;
    len = (jsize)strlen(s);
    bytes = (*env)->NewByteArray(env, len);
    if (bytes == NULL)
        return NULL;
    (*env)->SetByteArrayRegion(env, bytes, 0, len, (const jbyte *)s);
    stringClass = (*env)->FindClass(env, "java/lang/String");
    if (stringClass == NULL)
        return NULL;
    ctor = (*env)->GetMethodID(env, stringClass, "<init>", "([B)V");
    if (ctor == NULL)
        return NULL;
    result = (jstring)(*env)->NewObject(env, stringClass, ctor, bytes);
    (*env)->DeleteLocalRef(env, bytes);
    (*env)->DeleteLocalRef(env, stringClass);
    return result;
}
