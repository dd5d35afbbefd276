/*
 * Helpers shared by the native parts of zero.management.nativ.process
 * (libZeroProcessManagement.so).
 */
#ifndef ZPM_H
#define ZPM_H

#include <jni.h>

#define ZPM_EXC "zero/management/nativ/process/exception/"

/* Throws the named exception class of the process package (short name) with a message. */
void zpm_throw(JNIEnv *env, const char *exceptionName, const char *message);

/* Throws the named exception with "what: strerror(err)" as the message. */
void zpm_throw_errno(JNIEnv *env, const char *exceptionName, const char *what, int err);

/* Builds a Java String from bytes in the platform encoding (as new String(byte[]) does). */
jstring zpm_new_string(JNIEnv *env, const char *s);

#endif
