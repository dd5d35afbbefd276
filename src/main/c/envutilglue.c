/*
 * Native methods of zero.management.nativ.process.EnvUtilGlue: the environment of this process.
 */
#include <stdlib.h>
#include "zpm.h"

extern char **environ;

/* native_getenv(String): the value of one variable, or null when it is not set. */
JNIEXPORT jstring JNICALL
Java_zero_management_nativ_process_EnvUtilGlue_native_1getenv(JNIEnv *env, jclass cls, jstring name)
{
    const char *cname;
    const char *value;

    if (name == NULL)
        return NULL;
    cname = (*env)->GetStringUTFChars(env, name, NULL);
    if (cname == NULL)
        return NULL;
    value = getenv(cname);
    (*env)->ReleaseStringUTFChars(env, name, cname);
    return zpm_new_string(env, value);
}

/* native_getentireenv(): every variable as "NAME=value". */
JNIEXPORT jobjectArray JNICALL
Java_zero_management_nativ_process_EnvUtilGlue_native_1getentireenv(JNIEnv *env, jclass cls)
{
    jsize count = 0;
    jsize i;
    jclass stringClass;
    jobjectArray result;

    while (environ != NULL && environ[count] != NULL)
        count++;
    stringClass = (*env)->FindClass(env, "java/lang/String");
    if (stringClass == NULL)
        return NULL;
    result = (*env)->NewObjectArray(env, count, stringClass, NULL);
    if (result == NULL)
        return NULL;
    for (i = 0; i < count; i++) {
        jstring s = zpm_new_string(env, environ[i]);
        if (s == NULL)
            return NULL;
        (*env)->SetObjectArrayElement(env, result, i, s);
        (*env)->DeleteLocalRef(env, s);
    }
    return result;
}
